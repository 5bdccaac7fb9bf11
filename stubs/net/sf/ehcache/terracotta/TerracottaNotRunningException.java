// Stand-in for the cache framework's exception for a clustered operation with no cluster to run on.
package net.sf.ehcache.terracotta;

public class TerracottaNotRunningException extends RuntimeException {
}
