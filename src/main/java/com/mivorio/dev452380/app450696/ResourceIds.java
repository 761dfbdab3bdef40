package com.mivorio.dev452380.app450696;

final class ResourceIds {

    static final class Styleables {
        /** Index 0: the tint, a colour or a colour-state-list. */
        static final int[] TintableImageView = { android.R.attr.tint };
    }
}
