/*
 * Pairs the account profile and the device profile attached to a Revision through its metadata
 * field. Both stay null after the no-argument constructor. toString delegates to the toString of
 * each profile.
 */
package com.fenlerel.connect.common.files;

import com.fenlerel.connect.common.beans.AccountProfile;
import com.fenlerel.connect.common.beans.DeviceProfile;

public class RevisionMetadata {
    private AccountProfile account;
    private DeviceProfile device;

    public RevisionMetadata() {
    }

    public RevisionMetadata(AccountProfile account, DeviceProfile device) {
        this.account = account;
        this.device = device;
    }

    public AccountProfile getAccount() {
        return account;
    }

    public void setAccount(AccountProfile account) {
        this.account = account;
    }

    public DeviceProfile getDevice() {
        return device;
    }

    public void setDevice(DeviceProfile device) {
        this.device = device;
    }

    @Override
    public String toString() {
        return "RevisionMetadata{" +
                "account=" + account +
                ", device=" + device +
                '}';
    }
}
