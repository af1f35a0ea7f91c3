/*
 * Declares an abstract support-library Fragment subclass that adds no fields or methods of its
 * own.
 */
package com.fenredor.ktimer.ui;

import android.support.v4.app.Fragment;

public abstract class BaseFragment extends Fragment {

}
