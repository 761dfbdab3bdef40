package com.mivorio.dev452380.app450696;

/** The type of the screens' link to a cache load; they only declare it and set it to null. */
class CacheLink {
}
