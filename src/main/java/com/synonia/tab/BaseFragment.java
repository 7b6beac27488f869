/*
 * Empty shared base for the app's fragments, extending the androidx Fragment.
 */
package com.synonia.tab;

public class BaseFragment extends androidx.fragment.app.Fragment {
}
