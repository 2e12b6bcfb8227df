package unnamed;

/**
 * Transform values: eight numeric coefficients, three origin coordinates, and rotation and pivot
 * values kept as strings.
 */
public final class AffineTransform {
        private double scaleX;
        private double shearY;
        private double shearX;
        private double scaleY;
        private double translateX;
        private double translateY;
        private double perspectiveX;
        private double perspectiveY;
        private double originX;
        private double originY;
        private double originZ;
        private String rotationX;
        private String rotationY;
        private String rotationZ;
        private String pivotX;

        /**
         * Defaults: scaleX, shearX and translateY start at 1.0, every other number starts at 0.0,
         * and the string fields start at "0".
         */
        public AffineTransform() {
                this.scaleX = 1.0D;
                this.shearY = 0.0D;
                this.shearX = 1.0D;
                this.scaleY = 0.0D;
                this.translateX = 0.0D;
                this.translateY = 1.0D;
                this.perspectiveX = 0.0D;
                this.perspectiveY = 0.0D;
                this.originX = 0.0D;
                this.originY = 0.0D;
                this.originZ = 0.0D;
                // Rotations and pivot are stored as text, not numbers, so any value passed to
                // their setters is kept as given.
                this.rotationX = "0";
                this.rotationY = "0";
                this.rotationZ = "0";
                this.pivotX = "0";
        }

        /**
         * @return the scaleX
         */
        public final double getScaleX() {
                return this.scaleX;
        }

        /**
         * @param value the scaleX to set
         */
        public final void setScaleX(double value) {
                this.scaleX = value;
        }

        /**
         * @return the shearY
         */
        public final double getShearY() {
                return this.shearY;
        }

        public final void setShearY(double value) {
                this.shearY = value;
        }

        /**
         * @return the shearX
         */
        public final double getShearX() {
                return this.shearX;
        }

        /**
         * @param value the shearX to set
         */
        public final void setShearX(double value) {
                this.shearX = value;
        }

        /**
         * @return the scaleY
         */
        public final double getScaleY() {
                return this.scaleY;
        }

        /**
         * @param value the scaleY to set
         */
        public final void setScaleY(double value) {
                this.scaleY = value;
        }

        /**
         * @param value the translateX to set
         */
        public final void setTranslateX(double value) {
                this.translateX = value;
        }

        /**
         * @return the translateY
         */
        public final double getTranslateY() {
                return this.translateY;
        }

        /**
         * @param value the translateY to set
         */
        public final void setTranslateY(double value) {
                this.translateY = value;
        }

        /**
         * @return the perspectiveX
         */
        public final double getPerspectiveX() {
                return this.perspectiveX;
        }

        /**
         * @param value the perspectiveX to set
         */
        public final void setPerspectiveX(double value) {
                this.perspectiveX = value;
        }

        /**
         * @return the rotationX
         */
        public final String getRotationX() {
                return this.rotationX;
        }

        /**
         * @param value the rotationX to set
         */
        public final void setRotationX(String value) {
                this.rotationX = value;
        }

        /**
         * @return the perspectiveY
         */
        public final double getPerspectiveY() {
                return this.perspectiveY;
        }

        public final void setPerspectiveY(double value) {
                this.perspectiveY = value;
        }

        /**
         * @param value the originX to set
         */
        public final void setOriginX(double value) {
                this.originX = value;
        }

        /**
         * @param value the rotationY to set
         */
        public final void setRotationY(String value) {
                this.rotationY = value;
        }

        /**
         * @param value the rotationZ to set
         */
        public final void setRotationZ(String value) {
                this.rotationZ = value;
        }

        /**
         * @param value the originY to set
         */
        public final void setOriginY(double value) {
                this.originY = value;
        }

        /**
         * @param value the pivotX to set
         */
        public final void setPivotX(String value) {
                this.pivotX = value;
        }

        /**
         * @param value the originZ to set
         */
        public final void setOriginZ(double value) {
                this.originZ = value;
        }
}
