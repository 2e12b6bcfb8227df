package unnamed;

/**
 * Four edges as doubles, all 0.0 until set. The setters enforce no ordering between opposite
 * edges.
 */
public final class Bounds {
        private double left;
        private double top;
        private double right;
        private double bottom;

        /**
         * @return the left
         */
        public final double getLeft() {
                return this.left;
        }

        /**
         * @param value the left to set
         */
        public final void setLeft(double value) {
                this.left = value;
        }

        /**
         * @return the top
         */
        public final double getTop() {
                return this.top;
        }

        /**
         * @param value the top to set
         */
        public final void setTop(double value) {
                this.top = value;
        }

        /**
         * @return the right
         */
        public final double getRight() {
                return this.right;
        }

        /**
         * @param value the right to set
         */
        public final void setRight(double value) {
                this.right = value;
        }

        /**
         * @return the bottom
         */
        public final double getBottom() {
                return this.bottom;
        }

        /**
         * @param value the bottom to set
         */
        public final void setBottom(double value) {
                this.bottom = value;
        }
}
