// Stand-in for Cloud Firestore's Source. The in-process store serves both; a CACHE read is marked
// as coming from the cache.
package com.google.firebase.firestore;

public enum Source { SERVER, CACHE }
