/*
 * Stand-in for the app's native library "rslib", which RsSystemContext loads at its start and
 * without which the main screen refuses to run. The Java code declares no native methods, so the
 * library holds nothing: it only has to load. Built for this machine by Maven (pom.xml, "rslib").
 */
