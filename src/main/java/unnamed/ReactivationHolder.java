package unnamed;

public final class ReactivationHolder implements ConfigSource {
        private ActionItem action;

        public ReactivationHolder() {
                // The action is created once, and the getter always returns that same object.
                this.action = new ActionItem("Reactivation");
        }

        /**
         * @return the action
         */
        public final ActionItem getAction() {
                return this.action;
        }
}
