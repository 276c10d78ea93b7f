// Stand-in for the Places SDK's AutocompleteActivityMode (the SDK needs Google's servers and Play
// services, which these machines lack).
package com.google.android.libraries.places.widget.model;

public enum AutocompleteActivityMode {
    /**
     * The real enum also has OVERLAY.
     */
    FULLSCREEN
}
