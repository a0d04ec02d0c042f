package com.fenlerel;

import android.app.Service;

/**
 * Base of the app's services. A service is started or bound only while the app process runs,
 * so nothing beyond the platform Service is needed here.
 */
public abstract class BaseService extends Service {
}
