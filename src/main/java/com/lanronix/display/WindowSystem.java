package com.lanronix.display;

/**
 * The display the session runs on: the desktop origin, its extent and the
 * screen resolution, as sent with ApplicationStart.
 */
public interface WindowSystem {
    int getOriginX();

    int getOriginY();

    int getExtentX();

    int getExtentY();

    int getResolutionX();

    int getResolutionY();
}
