// Stand-in for the MaterialIntroView library's Focus (the library is not served by any registry).
package co.mobiwise.materialintro.shape;

public enum Focus {
    MINIMUM,
    ALL
}
