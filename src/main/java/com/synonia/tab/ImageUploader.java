/*
 * Sends a POST over an OkHttp-backed HttpURLConnection and returns the response body as text.
 * upload opens the connection and sets the multipart Content-Type plus the standard API headers.
 * Only for action 0 does it have writeMultipartBody stream a form built from the shared
 * BillSplitSession: a key field, the bill split id, the user id and the cached image bytes as a
 * JPEG file. The boundary written in the body must match the one in the Content-Type header, so
 * the two copies must change together.
 */
package com.synonia.tab;

import com.synonia.tab.api.ApiHeaders;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.OkUrlFactory;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class ImageUploader {
	/**
	 * Reads session.cachedBlob, so the blob must be set before upload runs; a null blob makes the
	 * ByteArrayInputStream constructor throw a NullPointerException.
	 */
	private void writeMultipartBody( DataOutputStream outputStream ) throws IOException
	{
		BillSplitSession session = BillSplitSession.INSTANCE;
        // Upload a new image
        String lineEnd = "\r\n";
        String boundary = "*****";
        String twoHyphens = "--";

        String key = "UPLOAD_KEY_PLACEHOLDER";
        String fileName = "upload.jpg";

		String billSplitId = String.valueOf(session.billSplitId);
		String userId = String.valueOf(session.userId);

		ByteArrayInputStream fileInputStream = new ByteArrayInputStream(session.cachedBlob);

		// Each part starts with a delimiter line of two hyphens plus the boundary; the blank lines
		// before the first delimiter form a preamble that multipart parsers skip.
		outputStream.writeBytes(lineEnd + lineEnd + twoHyphens + boundary + lineEnd);

		outputStream.writeBytes("Content-Disposition: form-data; name=\"key\"" + lineEnd + lineEnd);
		outputStream.writeBytes(key);
		outputStream.writeBytes(lineEnd + twoHyphens + boundary + lineEnd);

		outputStream.writeBytes("Content-Disposition: form-data; name=\"billsplit_id\"" + lineEnd + lineEnd);
		outputStream.writeBytes( billSplitId );
		outputStream.writeBytes(lineEnd + twoHyphens + boundary + lineEnd);

		outputStream.writeBytes("Content-Disposition: form-data; name=\"user_id\"" + lineEnd + lineEnd);
		outputStream.writeBytes(userId);
		outputStream.writeBytes(lineEnd + twoHyphens + boundary + lineEnd);

		outputStream.writeBytes("Content-Disposition: form-data; name=\"upload\"; filename=\"" + fileName + "\"" + lineEnd);
        outputStream.writeBytes("Content-Type: image/jpeg" + lineEnd + lineEnd);

        int bytesAvailable = fileInputStream.available();

        // Copies in chunks of at most 1 MiB, so a 2.5 MiB blob goes out as 1 MiB, 1 MiB, then 0.5
        // MiB.
        int maxBufSize = 1 * 1024 * 1024;
        int bufferSize = Math.min(bytesAvailable, maxBufSize);
        byte[] buffer = new byte[bufferSize];

        // Copy the image bytes
        int bytesRead = fileInputStream.read(buffer, 0, bufferSize);

        // The loop ends when read returns 0 once nothing is left; an empty blob skips it and sends
        // an empty file part.
        while (bytesRead > 0) {
            outputStream.write(buffer, 0, bufferSize);
            bytesAvailable = fileInputStream.available();
            bufferSize = Math.min(bytesAvailable, maxBufSize);
            bytesRead = fileInputStream.read(buffer, 0, bufferSize);
        }

        // The closing delimiter ends with two extra hyphens, marking the last part.
        outputStream.writeBytes(lineEnd + twoHyphens + boundary + twoHyphens + lineEnd);

		fileInputStream.close();
	}

	/**
	 * Returns each response line followed by a newline. An error status makes getInputStream throw
	 * an IOException to the caller. Any action other than 0 posts an empty body. The finally block
	 * closes the stream and disconnects even when writing or reading fails.
	 */
	public String upload( URL url, int action ) throws IOException
	{
		OkUrlFactory urlFactory = new OkUrlFactory(new OkHttpClient());
        HttpURLConnection connection = null;
        InputStream inputStream = null;

		String boundary = "*****";

		try {
	        connection = urlFactory.open( url );
	        // Allows 15 s to connect and 60 s between reads of the response.
	        connection.setConnectTimeout(15000);
	        connection.setReadTimeout(60000);
	        connection.setRequestMethod("POST");

	        connection.setDoOutput(true);
			connection.setRequestProperty( "Content-Type", "multipart/form-data; boundary=" + boundary );
			// Each entry from ApiHeaders is set after Content-Type, so an entry with that same
			// name would replace the multipart value.
			Map<String, String> headers = ApiHeaders.addStandardHeaders( null );
			if (!headers.isEmpty()) {
				for (Map.Entry<String, String> header : headers.entrySet()) {
					connection.setRequestProperty(header.getKey(), header.getValue());
				}
			}

	        DataOutputStream outputStream = new DataOutputStream( connection.getOutputStream() );

			if( 0 == action )
			{
				writeMultipartBody( outputStream );
			}

			outputStream.flush();
			outputStream.close();

	        // Get response
			inputStream = new BufferedInputStream(connection.getInputStream());
			BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
			StringBuilder builder = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null) {
				builder.append(line).append("\n");
			}
			reader.close();

			return builder.toString();
		}
		finally {
			if (null != inputStream) {
				inputStream.close();
			}
			if (null != connection) {
				connection.disconnect();
			}
		}
	}
}
