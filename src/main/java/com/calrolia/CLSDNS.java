package com.calrolia;

import com.calrolia.logging.CLSLog;
import com.calrolia.util.CLSStringUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.xbill.DNS.DClass;
import org.xbill.DNS.ExtendedResolver;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.SRVRecord;
import org.xbill.DNS.Section;
import org.xbill.DNS.TSIG;
import org.xbill.DNS.TextParseException;
import org.xbill.DNS.Type;

/**
 * CLSDNS provides client-side SRV record lookup functionality for finding
 * Calrolia Connection Brokers on a network.
 */
public class CLSDNS {
	/**
	 * Read on Unix only, for its 'domain' and 'search' lines, which follow the caller's domain and
	 * the dnsdomainname output in the suffix list.
	 */
	private static final File resolvConf = new File ("/etc/resolv.conf");
	/**
	 * Run only if it exists; its trimmed output becomes the second suffix, after the caller's
	 * domain.
	 */
	private static final File ddnBin = new File ("/bin/dnsdomainname");
	/**
	 * Shared by all instances; used only for the weighted pick in getNextEntryByPriorityAndWeight.
	 */
	private static SecureRandom randomizer = new SecureRandom ();	// Global random number generator
	
	//
	// INNER CLASSES
	//
	
	public static class ServerEntry implements Comparable<ServerEntry> {
		public SRVRecord record;
		public String host;
		public int port;
		public int priority;
		public int weight;
		public long ttl;
		public long ttlStart;	// number of seconds since 1970-1-1 GMT
		public boolean bUsed;
		
		public ServerEntry(SRVRecord srv) {
			record = srv;
			// Absolute targets print with a trailing dot, so a root target is the string ".".
			host = srv.getTarget ().toString ();
			port = srv.getPort ();
			priority = srv.getPriority ();
			weight = srv.getWeight ();
			ttl = srv.getTTL ();
			// A zero TTL is stored as 600 seconds (ten minutes).
			if (ttl == 0)
				ttl = 10 * 60;
			// Seconds, not milliseconds, so that ttlStart + ttl gives an expiry time in the same
			// unit.
			ttlStart = System.currentTimeMillis () / 1000;
			bUsed = false;
		}
		
		public SRVRecord getRecord () {
			return record;
		}
		
		public boolean isUsed () {
			return bUsed;
		}
		
		public void setUsed (boolean bUsed) {
			this.bUsed = bUsed;
		}
		
		@Override
		public int hashCode () {
			// Uses only fields that equals compares, so equal entries hash alike; priority 10 and
			// port 443 give 1443.
			return priority * 100 + port;
		}
		
		/**
		 * Returns 0 for different hosts with the same priority and weight; Collections.sort is
		 * stable, so such ties keep their order from the answer section.
		 */
		public int compareTo (ServerEntry other) {
			// lower priority numbers are more important
			if (this.priority < other.priority)
				return -1;
			else if (this.priority > other.priority)
				return 1;
			else if (this.weight > other.weight)
				return -1;
			else if (this.weight < other.weight)
				return 1;
			else
				return 0;
		}
		
		@Override
		public boolean equals (Object obj) {
			if (obj == null || !(obj instanceof ServerEntry))
				return false;
			ServerEntry se = (ServerEntry) obj;
			// TTL, the record and the used flag play no part in equality.
			return priority == se.priority
					&& weight == se.weight
					&& port == se.port
					&& CLSStringUtils.isStringEqual (host, se.host);
		}
	}
	
	//
	// INSTANCE MEMBER VARIABLES
	//
	
	private List<ServerEntry> serverEntries;
	private CLSLog log;
	private ExtendedResolver resolver;
	private boolean bInitialized;
	
	//
	// OPERATIONS
	//
	
	/**
	 * Create a new DNS object which can be used to look up DNS entries.
	 * 
	 * @param log Logger to write debug and error information to.  Can be null.
	 * @throws CLSException if the DNS object cannot be initialized.
	 */
	public CLSDNS (CLSLog log) throws CLSException {
		// bInitialized becomes true only once the resolver exists; on failure the constructor
		// throws instead.
		super ();
		serverEntries = new ArrayList<ServerEntry> ();
		this.log = log;
		resolver = null;
		bInitialized = false;
		try {
			resolver = new ExtendedResolver ();
			bInitialized = true;
		} catch (UnknownHostException uhe) {
			throw new CLSException ("Unable to find local host during DNS resolver initialization", uhe);
		}
	}
	
	/**
	 * Set whether or not DNS operations should be done over TCP.
	 * DNS queries are usually sent over UDP.
	 * 
	 * @param bUseTCP True to use TCP for lookups, or false to use UDP.
	 */
	public void setTCP (boolean bUseTCP) {
		resolver.setTCP (bUseTCP);
	}
	
	/**
	 * Set the port that DNS operations should use when communicating with the
	 * remote DNS server.
	 * 
	 * @param port The port to use.
	 * 
	 * @return True if the port was set, or false if the port was invalid.
	 */
	public boolean setPort (int port) {
		// Rejects zero, negative and out of range ports.
		if (port <= 0 || port > 65535)
			return false;
		resolver.setPort (port);
		return true;
	}
	
	/**
	 * Enable authentication with the remote DNS server.
	 * 
	 * @param key String in the format [algName/]keyName:base64encodedKey.
	 * 
	 * @return True if the key was set, or false if the key was null.
	 */
	public boolean setTGISKey (String key) {
		// A null key leaves any earlier key in place.
		if (key == null)
			return false;
		resolver.setTSIGKey (TSIG.fromString (key));
		return true;
	}
	
	/**
	 * Tries each suffix in order and stops at the first lookup that returns true. A NOERROR answer
	 * with no usable SRV records also returns true, which ends the search with an empty list.
	 */
	public boolean readServiceInformation (String serviceName, String domainName) {
		String[] suffixes = getSuffixList (domainName);
		
		if (suffixes != null && suffixes.length > 0) {
			if (log != null)
				log.logDiag ("Searching using DNS suffix search order list: " + CLSStringUtils.join (", ", (Object[])suffixes));
			
			for (int i = 0; i < suffixes.length; i++) {
				// A non-empty suffix takes precedence over domainName inside the three-argument
				// overload.
				if (readServiceInformation (serviceName, suffixes[i], domainName))
					return true;
			}
		} else {
			if (log != null)
				log.logError ("Could not locate DNS suffix list");
		}
		
		return false;
	}
	
	/**
	 * With no domain, only the suffixes found by getSuffixList are searched.
	 */
	public boolean readServiceInformation (String serviceName) {
		return readServiceInformation (serviceName, null);
	}
	
	/**
	 * Read DNS connection broker SRV records from the given DNS suffix or, if
	 * no suffix is given, the given domain name.
	 * 
	 * @param serviceName DNS service (SRV) name to look for.  This is typically
	 * _connection_broker._tcp.
	 * 
	 * @param dnsSuffix DNS suffix to look for SRV records for, if the domain name
	 * is not available or shouldn't be used.  Can be null.
	 * 
	 * @param domainName Domain name to look for SRV records for.  Can be null.
	 * 
	 * @return True if the SRV lookup succeeded.
	 */
	private boolean readServiceInformation (String serviceName, String dnsSuffix, String domainName) {
		try {
			// The trailing dots make the name absolute. "_connection_broker._tcp" with
			// "example.com" gives "_connection_broker._tcp.example.com.".
			String fqn = serviceName + ".";
			
			String suffix = !CLSStringUtils.isStringNullOrEmpty (dnsSuffix) ?
					dnsSuffix : domainName;
			if (!CLSStringUtils.isStringNullOrEmpty (suffix)) {
				// Cannot dynamically append .domain.com if domain already ends with a period
				if (!suffix.endsWith ("."))
					suffix += ".";
				fqn += suffix;
			}
			
			// If the fqn never became longer than the service name, no DNS
			// suffix was found and we can skip this DNS search.
			if (fqn.length () == serviceName.length () + 1)
				return false;
			
			return lookupService (fqn);
		} catch (CLSException lse) {
			if (log != null)
				log.logError (lse, "Error reading DNS service record: " + serviceName);
			return false;
		}
	}
	
	/**
	 * Look for the given SRV record and save the results to be used.
	 * 
	 * @param serviceName DNS name to look up.
	 * 
	 * @return True if the service record lookup succeeded and the results
	 * were saved, or false otherwise.
	 */
	private boolean lookupService (String serviceName) throws CLSException {
		if (!bInitialized)
			throw new CLSException ("Unable to perform a DNS lookup because the DNS object is not initialized.");
		Record[] records = null;
		
		if (log != null)
			log.logDiag ("Looking up SRV Record: '" + serviceName + "'");
		
		// lookup this service
		Name name;
		try {
			name = Name.fromString (serviceName);
		} catch (TextParseException tpe) {
			if (log != null)
				log.logError ("Unable to parse DNS name: " + serviceName);
			return false;
		}
		// SRV records live in class IN.
		Record record = Record.newRecord (name, Type.SRV, DClass.IN);
		Message query = Message.newQuery (record);
		
		// Send the query
		try {
			Message response = resolver.send (query);
			
			// error with lookup
			int retval = response.getRcode ();
			// Returns before the clear below, so entries from an earlier successful lookup stay
			// usable.
			if (retval != Rcode.NOERROR) {
				if (log != null)
					log.logError ("DNS Error: Error looking up DNS service (SRV) record for " + serviceName + "; return code: " + retval);
				return false;
			}
			
			// success
			records = response.getSectionArray (Section.ANSWER);
			// Earlier results are replaced only once a NOERROR response arrives.
			serverEntries.clear ();
			for (int i = 0; i < records.length; i++) {
				if (records[i] instanceof SRVRecord) {
					SRVRecord srv = (SRVRecord)records[i];
					// A target of "." is never stored.
					if (srv.getTarget ().toString ().equals ("."))
						continue;
					if (log != null)
						log.logDiag ("Auto-detect Controller: Name(" + srv.getTarget () + "), port(" + srv.getPort () + "), " +
								"priority(" + srv.getPriority () + "), weight(" + srv.getWeight () + "), ttl(" + srv.getTTL () + ")" );
					ServerEntry entry = new ServerEntry (srv);
					serverEntries.add (entry);
				}
			}
		} catch (Exception e) {
			if (log != null)
				log.logError (e, "Unable to perform DNS lookup");
			return false;
		}
		
		// Sorting here is what lets the selection methods treat list order as priority order.
		Collections.sort (serverEntries);
		return true;
	}
	
	/**
	 * Get the number of records that were found (and not cleared) so far.
	 * 
	 * @return The number of SRV records found by the last successful lookup.
	 */
	public int getRecordCount () {
		return serverEntries.size ();
	}
	
	/**
	 * Get the next record based on priority.  Records with lower priority
	 * numbers have higher precedence.
	 * 
	 * @param bSetUsedFlag Whether or not to set the record's used flag when
	 * returning it successfully.
	 * 
	 * @return The matching ServerEntry object, or null if no entry could
	 * be found.
	 */
	public ServerEntry getNextEntryByPriority (boolean bSetUsedFlag) {
		// Returns the first unused entry in sorted order. With bSetUsedFlag false, repeated calls
		// return the same entry.
		for (ServerEntry entry : serverEntries) {
			if (!entry.bUsed) {
				entry.bUsed = bSetUsedFlag;
				return entry;
			}
		}
		
		return null;
	}
	
	/**
	 * Get the next record based on priority.  Records with lower priority
	 * numbers have higher precedence.
	 * 
	 * @return The matching ServerEntry object, or null if no entry could
	 * be found.  If an object is found, its used flag is set.
	 */
	public ServerEntry getNextEntryByPriority () {
		return getNextEntryByPriority (true);
	}
	
	/**
	 * Get the next record based on priority and weight.
	 * 
	 * @param bSetUsedFlag Whether or not to set the used flag before returning the item.
	 * 
	 * @return The matching ServerEntry object, or null if no entry could
	 * be found.
	 */
	public ServerEntry getNextEntryByPriorityAndWeight (boolean bSetUsedFlag) {
		// Draws at random, by weight, among the unused entries that share the lowest unused
		// priority. Weights 60 and 40 give totalWeight 100 and a draw from 0 to 99. Draws 0 to 59
		// pick the first entry and 60 to 99 pick the second.
		boolean bFoundFirst = false;
		int totalWeight = 0;
		int priority = 0;
		
		for (int i = 0; i < serverEntries.size (); i++) {
			ServerEntry entry = serverEntries.get (i);
			if (!entry.bUsed) {
				if (!bFoundFirst) {
					// We assume the list is already sorted by priority.
					priority = entry.priority;
					bFoundFirst = true;
				}
				
				if (entry.priority == priority)
					totalWeight += entry.weight;
			}
		}
		
		if (bFoundFirst) {
			// The cast truncates, so the draw is strictly below totalWeight. When all weights are
			// 0 the draw is 0 and the first candidate is returned.
			int randWeight = (int)(randomizer.nextDouble () * totalWeight);
			for (ServerEntry entry : serverEntries) {
				if (!entry.bUsed && entry.priority == priority) {
					randWeight -= entry.weight;
					if (randWeight < 0 || totalWeight == 0) {
						entry.bUsed = bSetUsedFlag;
						return entry;
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * Get the next record based on priority and weight.  If a matching
	 * entry is found, its used flag will be set.
	 * 
	 * @return The matching ServerEntry object, or null if no entry could
	 * be found.
	 */
	public ServerEntry getNextEntryByPriorityAndWeight () {
		return getNextEntryByPriorityAndWeight (true);
	}
	
	/**
	 * Set the used flag of all ServerEntry objects to false.
	 */
	public void resetUsed () {
		for (ServerEntry entry : serverEntries) {
			entry.bUsed = false;
		}
	}
	
	/**
	 * Adds the suffixes of resolv.conf's 'domain' and 'search' lines to suffixes, skipping those
	 * already there. Fields are separated by any white space.
	 */
	void readSuffixes (BufferedReader reader, List<String> suffixes) throws IOException {
		int lineNumber = 0;
		String line;
		while ((line = reader.readLine ()) != null) {
			lineNumber++;
			
			// If the DNS suffix is already in the list above, it will be skipped here.
			if (line.startsWith ("domain")) {
				// domain suffix
				String strSuffix = line.substring ("domain".length ()).trim ();
				if (!suffixes.contains (strSuffix)) {
					if (log != null)
						log.logDiag ("Added suffix from 'domain' line #" + lineNumber + ": " + strSuffix);
					suffixes.add (strSuffix);
				} else {
					if (log != null)
						log.logWarn ("Unable to add suffix from 'domain' line #" + lineNumber + " because it already exists: " + strSuffix);
				}
			} else if (line.startsWith ("search")) {
				// search domains
				String[] strSuffixes = line.split ("\\s+");
				for (int i = 1; i < strSuffixes.length; i++) {	// skip the first element
					strSuffixes[i] = strSuffixes[i].trim ();
					if (strSuffixes[i].length () > 0) {
						if (!suffixes.contains (strSuffixes[i])) {
							if (log != null)
								log.logDiag ("Added suffix from 'search' line #" + lineNumber + ": " + strSuffixes[i]);
							suffixes.add (strSuffixes[i]);
						} else {
							if (log != null)
								log.logWarn ("Unable to add suffix from 'search' line #" + lineNumber + " because it already exists: " + strSuffixes[i]);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Order on Unix: caller's domain, dnsdomainname, resolv.conf 'domain', then 'search' entries.
	 * Order on Windows: primary suffix, then the search list. Duplicates are dropped, and other
	 * systems get an empty array.
	 */
	private String[] getSuffixList (String domainName) {
		if (CLSOperatingSystem.getOS ().isUnix ()) {
			String ddn = null;
			
			if (ddnBin.exists ()) {
				// Make sure that dnsdomainname can resolve the local hostname to an IP.
				String output = CLSProcess.tryExecAndRead (new String[]{ ddnBin.getAbsolutePath () }, 0);
				if (!CLSStringUtils.isStringNullOrEmpty (output)) {
					output = output.trim ();
					// Output like this is an error message, not a domain name.
					if (output.contains ("Unknown host")) {
						if (log != null)
							log.logWarn ("Unable to locate DNS domain name, host could not be resolved by " + ddnBin.getAbsolutePath ());
					} else {
						ddn = output;
					}
				}
			}
			
			if (!resolvConf.canRead ()) {
				if (log != null)
					log.logError ("Cannot read DNS domain suffix from file: " + resolvConf.getAbsolutePath ());
				// Without resolv.conf, only the caller's domain and the dnsdomainname result are
				// returned.
				return CLSStringUtils.toArray (domainName, ddn);
			}
			
			try {
				List<String> suffixes = new ArrayList<String> ();
				
				// First, check to see if the user specified a suffix, or if
				// a DNS name is already known using dnsdomainname.
				if (!CLSStringUtils.isStringNullOrEmpty (domainName))
					suffixes.add (domainName);
				if (!CLSStringUtils.isStringNullOrEmpty (ddn))
					suffixes.add (ddn);
				
				try (BufferedReader reader = new BufferedReader (new InputStreamReader (new FileInputStream (resolvConf)))) {
					readSuffixes (reader, suffixes);
				}
				return suffixes.toArray (new String[suffixes.size ()]);
			} catch (IOException ioe) {
				if (log != null)
					log.logError (ioe, "Error reading resolver configuration file for DNS: " + ioe.getMessage ());
				return CLSStringUtils.toArray (domainName, ddn);
			}
		} else if (CLSOperatingSystem.getOS ().isWindows ()) {
			List<String> output = new ArrayList<String> ();
			// A non-zero exit yields an empty array.
			if (CLSProcess.tryExecAndWait (new String[] {"ipconfig", "/all"}, output) != 0) {
				if (log != null)
					log.logError ("ipconfig /all exited with a non-zero exit code.");
				return new String[0];
			}
			
			List<String> suffixes = new ArrayList<String> ();
			for (int i = 0; i < output.size (); i++) {
				String line = output.get (i);
				
				// The format of ipconfig is complex and unintuitive.
				// Rather than doing a complex parse, all we look for is
				// the 'DNS Suffix Search List' and parse line-by-line.
				if (line.trim ().length () == 0) {
					continue;
				} else if (line.contains ("Primary Dns Suffix")) {
					// The primary suffix needs to be first, so it is processed here.
					String suffix = line.substring (line.lastIndexOf (':') + 1).trim ();
					if (!suffix.isEmpty ()) {
						if (suffixes.contains (suffix))
							suffixes.remove (suffix);
						suffixes.add (0, suffix);
					}
				} else if (line.contains ("DNS Suffix Search List")) {
					// The first search-list entry shares this line; the following lines carry the
					// rest.
					String suffix = line.substring (line.lastIndexOf (':') + 1).trim (); 
					if (!suffixes.contains (suffix))
						suffixes.add (suffix);
					
					// Shares i with the outer loop, so setting i to output.size() also ends the
					// outer loop.
					for (i++; i < output.size (); i++) {
						if ((line = output.get (i)) == null)
							break;
						line = line.trim ();	// blank spaces are added to the string here
						if (line.contains (" adapter ")) {
							// the next adapter section ends the search list
							i = output.size ();
							break;
						}
						
						if (line.length () > 0) {
							// add the suffix only if there are more characters
							suffix = line;
							if (!suffixes.contains (suffix))
								suffixes.add (suffix);
						}
					}
				} else if (line.contains (" adapter ")) {
					// This is at the end of the DNS search suffix list.
					break;
				}
			}
			
			return suffixes.toArray (new String[suffixes.size ()]);
		} else {
			if (log != null)
				log.logWarn ("Unable to determine DNS suffix search list for unsupported operating system: " + System.getProperty ("os.name"));
		}
		
		return new String[0];
	}
}
