/*
 * Declares an activity with no members of its own, inheriting everything from FragmentActivity.
 */
package de.mellalor.android.vbooks.gui;

import android.support.v4.app.FragmentActivity;

public class FacebookShareActivity extends FragmentActivity
{
}
