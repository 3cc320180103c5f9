/*
 * Stand-in for the RenderScript support library's Type (see DESIGN.md): an element and a 2D size.
 */
package android.support.v8.renderscript;

public class Type {
    private final Element mElement;
    private final int mX;
    private final int mY;

    Type(Element element, int x, int y) {
        mElement = element;
        mX = x;
        mY = y;
    }

    public Element getElement() {
        return mElement;
    }

    public int getX() {
        return mX;
    }

    public int getY() {
        return mY;
    }

    public static class Builder {
        private final Element mElement;
        private int mX = 1;
        private int mY = 1;

        public Builder(RenderScript rs, Element e) {
            mElement = e;
        }

        /**
         * Any value is accepted here, unlike the library, which throws RSIllegalArgumentException
         * for a value below 1.
         */
        public Builder setX(int value) {
            mX = value;
            return this;
        }

        public Builder setY(int value) {
            mY = value;
            return this;
        }

        public Type create() {
            return new Type(mElement, mX, mY);
        }
    }
}
