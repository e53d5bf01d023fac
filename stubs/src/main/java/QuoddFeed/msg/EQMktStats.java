package QuoddFeed.msg;

/**
 * Stand-in for the feed vendor's client library: an equity market statistics message; only its
 * ticker is read.
 */
public class EQMktStats extends QuoddMsg {
}
