package unnamed;

public final class ReactivationHolder extends BasePage implements ConfigSource {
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

        /**
         * The page's menu item is its action, so a View's MenuItem configures the action.
         */
        @Override
        public final ActionItem getMenuItem() {
                return this.action;
        }
}
