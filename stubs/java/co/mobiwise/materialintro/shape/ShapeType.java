// Stand-in for the MaterialIntroView library's ShapeType (the library is not served by any
// registry).
package co.mobiwise.materialintro.shape;

public enum ShapeType {
    CIRCLE,
    RECTANGLE
}
