package com.dordenor.xiaodaomuyu.data;

import com.welvevia.kuaiqu.data.ImageFolder;

/** The name this program's pickers use for the shared folder model ImageFolder. */
public class ImageFloder extends ImageFolder {
}
