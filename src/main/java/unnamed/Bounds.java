package unnamed;

/**
 * An authorized zone's four edges (latitudes north and south, longitudes west and east) as
 * doubles, all 0.0 until set. The setters enforce no ordering between opposite edges.
 */
public final class Bounds {
        private double north;
        private double west;
        private double south;
        private double east;

        /**
         * @return the north
         */
        public final double getNorth() {
                return this.north;
        }

        /**
         * @param value the north to set
         */
        public final void setNorth(double value) {
                this.north = value;
        }

        /**
         * @return the west
         */
        public final double getWest() {
                return this.west;
        }

        /**
         * @param value the west to set
         */
        public final void setWest(double value) {
                this.west = value;
        }

        /**
         * @return the south
         */
        public final double getSouth() {
                return this.south;
        }

        /**
         * @param value the south to set
         */
        public final void setSouth(double value) {
                this.south = value;
        }

        /**
         * @return the east
         */
        public final double getEast() {
                return this.east;
        }

        /**
         * @param value the east to set
         */
        public final void setEast(double value) {
                this.east = value;
        }
}
