package com.rallelia.cumtaalerts.utils;

/**
 * Implemented by the activity that hosts the main fragments, so a fragment can ask it to show
 * another screen by its number (see MainActivity.changeFragment).
 */
public interface OnFragmentInteractionListener {
    void changeFragment(int type);
}
