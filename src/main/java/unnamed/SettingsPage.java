package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings menu. It keeps its sub-pages in one list and stores, for each kind of page, that page's
 * position in the list.
 */
public final class SettingsPage extends BasePage {
        private int changePasswordIndex;
        private int selectedIndex;
        private int onlineTimeIndex;
        private int offlineTimeIndex;
        private int instanceInfoIndex;
        private int providerInfoIndex;
        private int renameIndex;
        private int deleteIndex;
        private int languageIndex;
        private int derivationIndex;
        private int biometricIndex;
        private List pages;

        public SettingsPage() {
                super("Settings", "Settings");
                // Every index starts at -1. A typed getter called before its index is set throws
                // IndexOutOfBoundsException from pages.get.
                this.changePasswordIndex = -1;
                this.selectedIndex = -1;
                this.onlineTimeIndex = -1;
                this.offlineTimeIndex = -1;
                this.instanceInfoIndex = -1;
                this.providerInfoIndex = -1;
                this.renameIndex = -1;
                this.deleteIndex = -1;
                this.languageIndex = -1;
                this.derivationIndex = -1;
                this.biometricIndex = -1;
                // The list starts empty, and getPages is the only way to fill it.
                this.pages = new ArrayList();
        }

        /**
         * Shared by all typed getters. The caller's cast throws ClassCastException if the index
         * points at a page of another type.
         */
        private Object getPage(int pos) {
                return pages.get(pos);
        }

        /**
         * @return the changePassword
         */
        public final ChangePasswordPage getChangePassword() {
                // Valid only after setChangePasswordIndex has stored a position that holds a
                // ChangePasswordPage.
                return (ChangePasswordPage) this.getPage(this.changePasswordIndex);
        }

        /**
         * @return the onlineTimeSync
         */
        public final OnlineTimeSyncPage getOnlineTimeSync() {
                return (OnlineTimeSyncPage) this.getPage(this.onlineTimeIndex);
        }

        /**
         * @return the offlineTimeSync
         */
        public final OfflineTimeSyncPage getOfflineTimeSync() {
                return (OfflineTimeSyncPage) this.getPage(this.offlineTimeIndex);
        }

        /**
         * @return the instanceInfo
         */
        public final InstanceInfoPage getInstanceInfo() {
                return (InstanceInfoPage) this.getPage(this.instanceInfoIndex);
        }

        /**
         * @return the providerInfo
         */
        public final ProviderInfoPage getProviderInfo() {
                return (ProviderInfoPage) this.getPage(this.providerInfoIndex);
        }

        /**
         * @return the renameInstance
         */
        public final RenameInstancePage getRenameInstance() {
                return (RenameInstancePage) this.getPage(this.renameIndex);
        }

        /**
         * @return the deleteInstance
         */
        public final DeleteInstancePage getDeleteInstance() {
                return (DeleteInstancePage) this.getPage(this.deleteIndex);
        }

        /**
         * @return the derivation
         */
        public final DerivationPage getDerivation() {
                return (DerivationPage) this.getPage(this.derivationIndex);
        }

        /**
         * @return the languages
         */
        public final LanguagePage getLanguages() {
                return (LanguagePage) this.getPage(this.languageIndex);
        }

        /**
         * @return the biometric
         */
        public final BiometricPage getBiometric() {
                return (BiometricPage) this.getPage(this.biometricIndex);
        }

        /**
         * @return the changePasswordIndex
         */
        public final int getChangePasswordIndex() {
                return this.changePasswordIndex;
        }

        /**
         * @param value the changePasswordIndex to set
         */
        public final void setChangePasswordIndex(int value) {
                this.changePasswordIndex = value;
        }

        /**
         * @return the selectedIndex
         */
        public final int getSelectedIndex() {
                return this.selectedIndex;
        }

        /**
         * @param value the selectedIndex to set
         */
        public final void setSelectedIndex(int value) {
                this.selectedIndex = value;
        }

        /**
         * @param value the onlineTimeIndex to set
         */
        public final void setOnlineTimeIndex(int value) {
                this.onlineTimeIndex = value;
        }

        /**
         * @param value the offlineTimeIndex to set
         */
        public final void setOfflineTimeIndex(int value) {
                this.offlineTimeIndex = value;
        }

        /**
         * @param value the instanceInfoIndex to set
         */
        public final void setInstanceInfoIndex(int value) {
                this.instanceInfoIndex = value;
        }

        /**
         * @param value the providerInfoIndex to set
         */
        public final void setProviderInfoIndex(int value) {
                this.providerInfoIndex = value;
        }

        /**
         * @param value the renameIndex to set
         */
        public final void setRenameIndex(int value) {
                this.renameIndex = value;
        }

        /**
         * @param value the deleteIndex to set
         */
        public final void setDeleteIndex(int value) {
                this.deleteIndex = value;
        }

        /**
         * @param value the languageIndex to set
         */
        public final void setLanguageIndex(int value) {
                this.languageIndex = value;
        }

        /**
         * @return the derivationIndex
         */
        public final int getDerivationIndex() {
                return this.derivationIndex;
        }

        /**
         * @param value the derivationIndex to set
         */
        public final void setDerivationIndex(int value) {
                this.derivationIndex = value;
        }

        /**
         * @return the biometricIndex
         */
        public final int getBiometricIndex() {
                return this.biometricIndex;
        }

        /**
         * @param value the biometricIndex to set
         */
        public final void setBiometricIndex(int value) {
                this.biometricIndex = value;
        }

        /**
         * @return the pages
         */
        public final List getPages() {
                // Returns the live list. Adding or removing pages shifts positions, and the stored
                // indices are not updated to match.
                return this.pages;
        }

        /**
         * True when the configuration lists no AddInstance page, so only one instance can be held.
         */
        public final boolean isSingleInstance() {
                for (int i = 0; i < pages.size(); i++) {
                        if (pages.get(i) instanceof AddInstancePage)
                                return false;
                }
                return true;
        }
}
