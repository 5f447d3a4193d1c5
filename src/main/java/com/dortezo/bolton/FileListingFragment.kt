package com.dortezo.bolton

/** Christens the key used to hold the list type argument for the file listing fragment. */
val FILE_LISTING_FRAGMENT_LIST_TYPE = "listType"
