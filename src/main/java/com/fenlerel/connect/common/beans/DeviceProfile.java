package com.fenlerel.connect.common.beans;

import java.io.Serializable;

/**
 * The device a revision was saved from (RevisionMetadata holds it).
 */
public class DeviceProfile implements Serializable {
}
