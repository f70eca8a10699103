package com.ph.bittelasia.packages.Core.Service;

import android.app.Service;

/**
 * Base of the app's long-running services; AppBootService extends it.
 */
public abstract class BittelAsiaService extends Service {
}
