package com.mivorio.dev712412.app759186;

import android.app.Application;

/**
 * Stand-in for the AirBop push SDK's base Application class, which no registry serves. It
 * registers no device for push messages.
 */
public class AirBopApplication extends Application {
}
