/*
 * Decides whether the device looks rooted, driven by a signed and encrypted rule document. The
 * first 256 hex characters of the input are a signature over the rest. Once the signature
 * verifies, the rest is decrypted into XML whose version must be at least MIN_PROTOCOL_VERSION.
 * Its lists of file paths, build tags, directories, commands with expected exit codes, and process
 * names are each checked against the live system, followed by a /proc scan for root processes with
 * non-root parents. The outcome is a CheckResult code: 0 when nothing matches, -4601 on the first
 * match, and other negative codes for bad input, a failed signature or errors.
 */
package unnamed;

import android.content.Context;
import android.os.Build;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public final class RootChecker {

	// Parts 1-4: public key for the message signature, parts 5-8: secret key for the message payload
	private final static byte[] keyPart1 = {},
		keyPart2 = {},
		keyPart3 = {},
		keyPart4 = {},		
		keyPart5 = {},
		keyPart6 = {},
		keyPart7 = {},
		keyPart8 = {};
	
	/**
	 * A message whose root version attribute is below this value is rejected with -4606.
	 */
	private final static int MIN_PROTOCOL_VERSION = 11;	
	
	/**
	 * Returns a result code in every case and never throws, since runChecks turns every exception
	 * into a CheckResult.
	 */
	public static CheckResult check (String signedMessageHex) {
		return runChecks(signedMessageHex, null);
	}

	/**
	 * Each step runs only if the steps before it passed. The cheap input checks come first, and
	 * the system probes run only on a message that has been verified, decrypted and
	 * version-checked. The first root indicator found ends the chain.
	 */
	private static CheckResult runChecks (String signedMessageHex, Context context) {
		CheckResult r;
		
		try {
			// The first 256 hex characters are the signature, so shorter input is rejected with
			// -4603 before any decoding.
			if (signedMessageHex == null)
				r = new CheckResult(-4602);
			else if (signedMessageHex.length() < 256)
				r = new CheckResult(-4603);
			else if (!signedMessageHex.matches(""))
				r = new CheckResult(-4604);
			else {
				// Everything after the signature is the payload, and the signature is checked
				// against these bytes exactly as they stand.
				byte[] payloadBytes = ActivationUtils.hexToBytes(signedMessageHex.substring(256));
				byte[] signBytes = ActivationUtils.hexToBytes(signedMessageHex.substring(0, 256));
				
				ArrayList publicKeyBytes = new ArrayList();
				
				publicKeyBytes.add(keyPart1);
				publicKeyBytes.add(keyPart2);
				publicKeyBytes.add(keyPart3);
				publicKeyBytes.add(keyPart4);
				
				CipherParams params = ActivationUtils.parsePublicKey(concatBytes(publicKeyBytes));
				SignatureVerifier signer = new SignatureVerifier(new CipherEngine());
				
				signer.init(false, params);
				// The payload must go through update before verifySignature is called, or the
				// signature is checked against no data.
				signer.update(payloadBytes, 0, payloadBytes.length);
				
				if (!signer.verifySignature(signBytes))
					r = new CheckResult(-4605);
				else {
					// The same payload text is decoded again, so the bytes that are decrypted are
					// the same bytes that were verified.
					byte[] dataBytes = ActivationUtils.hexToBytes(signedMessageHex.substring(256));
					
					ArrayList secretKeyBytes = new ArrayList();
					
					secretKeyBytes.add(keyPart5);
					secretKeyBytes.add(keyPart6);
					secretKeyBytes.add(keyPart7);
					secretKeyBytes.add(keyPart8);
					
					// The secret key is the concatenation of parts 5 to 8 in that order. A
					// non-zero result from decrypt is reported the same way as a failed signature,
					// -4605.
					CryptoResult hr = ActivationUtils.decrypt((byte) 3, (byte) 3, concatBytes(secretKeyBytes), null, dataBytes);
					
					if (hr.getResultCode() != 0)
						r = new CheckResult(-4605);
					else {
						// Converts the decrypted bytes to text with the platform default charset.
						String xmlMessage = new String(hr.getData());
						Document doc = parseXml(xmlMessage);
						
						XPath xpath = XPathFactory.newInstance().newXPath();
						XPathExpression versionExp = xpath.compile("/RootDetection/@version");
						// A missing version attribute evaluates to an empty string, which
						// Integer.parseInt rejects. The NumberFormatException reaches the generic
						// catch and yields -4600.
						int version = Integer.parseInt((String) versionExp.evaluate(doc, XPathConstants.STRING));
						
						// The checks run in this order and stop at the first hit. Each helper
						// parses the XML again on its own.
						if (version < MIN_PROTOCOL_VERSION)
							r = new CheckResult(-4606);
						else if (hasRootFiles(xmlMessage))
							r = new CheckResult(-4601);
						else if (hasTestKeys(xmlMessage))
							r = new CheckResult(-4601);
						else if (hasWritableSystemDirs(xmlMessage))
							r = new CheckResult(-4601);
						else if (hasRootCommands(xmlMessage))
							r = new CheckResult(-4601);
						else if (hasRootProcesses(xmlMessage))
							r = new CheckResult(-4601);
						else if (hasSuperUserProcess())
							r = new CheckResult(-4601);
						else
							r = new CheckResult(0);
					}
				}
			}
		} catch (XPathExpressionException ex) {
			// Parse and query failures count as an invalid message (-4605). Anything else,
			// including runtime exceptions from the checks, becomes -4600 with the exception
			// attached.
			r = new CheckResult(-4605);
		} catch (ParserConfigurationException ex) {
			r = new CheckResult(-4605);
		} catch (SAXException ex) {
			r = new CheckResult(-4605);
		} catch (IOException ex) {
			r = new CheckResult(-4605);
		} catch (InterruptedException ex) {
			r = new CheckResult(ex, -4600);
		} catch (Exception ex) {
			r = new CheckResult(ex, -4600);
		}
		
		return r;
	}
	
	/**
	 * Checks each listed path with any '*' removed from its file name. For an .apk name that does
	 * not exist, it also tries numbered copies: "/data/x/tool.apk*" checks tool.apk, then
	 * tool-1.apk up to tool-10.apk in the same directory.
	 */
	private static boolean hasRootFiles (String signedMessageXml) throws IOException, ParserConfigurationException, XPathExpressionException, SAXException {
		boolean rootFound = false;
		
		List<String> filePaths = queryTexts(signedMessageXml, "/RootDetection/Android/files/path");
		
		for (String filePath : filePaths) {
			String[] pathParts = filePath.split("\\/");
			String fileName = pathParts[pathParts.length - 1].replace("*", "");
			// A path with no '/' makes this end index negative, so substring throws and the whole
			// check reports -4600.
			String dirPath = filePath.substring(0, filePath.length() - (fileName.length() + "/".length()));
			File fsFile = new File(new File(dirPath), fileName);
			
			if (fsFile.exists())
				rootFound = true;
			else if (fileName.endsWith(".apk")) {
				// Also look for numbered copies of the package
				for (int i = 1; i <= 10; i++)
					if (new File(new File(dirPath), fileName.replace(".apk", "-" + i + ".apk")).exists()) {
						rootFound = true;
						break;
					}
			}
					
			if (rootFound)
				break;
		}
		
		return rootFound;
	}
	
	/**
	 * Flags the device only when Build.TAGS equals one of the listed names exactly; a partial
	 * match does not count.
	 */
	private static boolean hasTestKeys (String signedMessageXml) throws IOException, ParserConfigurationException, XPathExpressionException, SAXException {
		boolean rootFound = false;
		
		List<String> buildNames = queryTexts(signedMessageXml, "/RootDetection/Android/properties/name");
		
		for (String name : buildNames)
			if (Build.TAGS.equals(name)) {
				rootFound = true;
				break;
			}
		
		return rootFound;
	}
	
	/**
	 * A writable entry must both exist and be writable, and a readable entry must both exist and
	 * be readable. The readable list is read only when no writable entry matched.
	 */
	private static boolean hasWritableSystemDirs (String signedMessageXml) throws IOException, ParserConfigurationException, XPathExpressionException, SAXException {
		boolean rootFound = false;
		
		List<String> dirPaths = queryTexts(signedMessageXml, "/RootDetection/Android/directories/writable/path");
		
		for (String dirPath : dirPaths) {
			File fsFile = new File(dirPath);
			
			if (fsFile.exists() && fsFile.canWrite()) {
				rootFound = true;
				break;
			}
		}
		
		if (!rootFound) {		
			dirPaths = queryTexts(signedMessageXml, "/RootDetection/Android/directories/readable/path");
			
			for (String dirPath : dirPaths) {
				File fsFile = new File(dirPath);
				
				if (fsFile.exists() && fsFile.canRead()) {
					rootFound = true;
					break;
				}
			}
		}
		
		return rootFound;		
	}
	
	/**
	 * Runs each command and flags the device when its exit code, as decimal text, equals the
	 * expected code stored with it; an expected "0" matches a process that exited with 0. The keys
	 * come from a HashMap, so commands run in no fixed order.
	 */
	private static boolean hasRootCommands (String signedMessageXml) throws IOException, InterruptedException, ParserConfigurationException, XPathExpressionException, SAXException {
		boolean rootFound = false;
		Map commands = queryPairs(signedMessageXml, "/RootDetection/Android/commands/command");
		
		for (Iterator i = commands.keySet().iterator(); i.hasNext(); ) {
			String command = (String) i.next();
			
			try {
				// Runtime.exec(String) splits the command on whitespace, so an argument cannot
				// contain a quoted space.
				Process p = Runtime.getRuntime().exec(command);
				int code;
				
				try {
					p.waitFor();
					code = p.exitValue();
				} finally {
					// destroy runs in finally, so the process is released even when waitFor is
					// interrupted; the InterruptedException then leaves the check and becomes
					// -4600.
					p.destroy();
				}
				
				String exitCode = Integer.toString(code);
						
				// A command node without a second element maps to "", which never equals an exit
				// code, so such a command can never flag the device.
				if (((String) commands.get(command)).equals(exitCode)) {
					rootFound = true;
					break;
				}
			} catch (IOException ex) {
				// This command cannot be run (e.g. its binary is absent), check the next one
				continue;
			}
		}
		
		return rootFound;
	}
	
	/**
	 * Reads the cmdline of every numeric /proc entry and flags the device when it starts with any
	 * listed process or application name. The comparison ignores case using the US locale, so the
	 * name "com.ex" also matches "com.example".
	 */
	private static boolean hasRootProcesses (String signedMessageXml) throws IOException, ParserConfigurationException, XPathExpressionException, SAXException {
		boolean rootFound = false;
		
		List<String> processes = queryTexts(signedMessageXml, "/RootDetection/Android/processes/name");
		List<String> applications = queryTexts(signedMessageXml, "/RootDetection/Android/applications/name");
		ArrayList<Integer> pids = new ArrayList<Integer>();
		
		File procDir = new File(File.separator + "proc");
		
		if (procDir.canRead() && procDir.isDirectory()) {
			File[] procDirs = procDir.listFiles();
			
			for (File procDirFile : procDirs) {
				String name = procDirFile.getName();
				
				// matches tests the whole name, so only all-digit entries, the per-process
				// directories, are kept.
				if (name.matches("^[0-9]*"))
					pids.add(new Integer(name));
			}		
		}
		
		// The label lets a hit in either inner loop leave the pid loop at once.
		run:
			for (Integer pid : pids) {
				File cmdlineFile = new File(File.separator + "proc" + File.separator + pid + File.separator + "cmdline");
				
				if (cmdlineFile.canRead() && cmdlineFile.isFile()) {
					StringBuilder sb = new StringBuilder();
					// If a process exits between the listing and this open, the
					// FileNotFoundException propagates and runChecks reports -4605.
					FileInputStream fin = new FileInputStream(cmdlineFile);
					int b;
				
					try {
						// Each byte is cast to one char, so the NUL bytes that /proc places
						// between arguments stay in the text.
						while ((b = fin.read()) != -1)
							sb.append((char) b);				
					} finally {
						fin.close();
					}
				
					String cmdline = sb.toString().toLowerCase(Locale.US);
				
					for (String process : processes)
						if (cmdline.startsWith(process.toLowerCase(Locale.US))) {
							rootFound = true;
							break run;
						}
				
					for (String activity : applications)
						if (cmdline.startsWith(activity.toLowerCase(Locale.US))) {
							rootFound = true;
							break run;
						}					
				}
			}
		
		return rootFound;
	}
	
	/**
	 * Uses /proc/<pid>/status to flag a process that runs as uid 0 under a non-root parent.
	 * VersionRange serves as a plain record here: lowValue holds Pid, highValue holds PPid, and
	 * enabled records whether the Uid value is 0.
	 */
	private static boolean hasSuperUserProcess () throws IOException {
		boolean rootFound = false;
		ArrayList<Integer> pids = new ArrayList<Integer>();
		
		File procDir = new File(File.separator + "proc");
		
		if (procDir.canRead() && procDir.isDirectory()) {
			File[] procDirs = procDir.listFiles();
			
			for (File procDirFile : procDirs) {
				String name = procDirFile.getName();
				
				if (name.matches("^[0-9]*"))
					pids.add(new Integer(name));
			}		
		}
		
		ArrayList<VersionRange> statuses = new ArrayList<VersionRange>();
		
		for (Integer pid : pids) {
			File statusFile = new File(File.separator + "proc" + File.separator + pid + File.separator + "status");
			
			if (statusFile.canRead() && statusFile.isFile()) {
				VersionRange status = new VersionRange();
				BufferedReader in = new BufferedReader(new FileReader(statusFile));
				String line;
				
				try {
					while ((line = in.readLine()) != null) {
						// Takes the text after the last tab. For Pid and PPid lines that is the
						// only number, and for "Uid:\t1000\t1000\t1000\t1000" it is the fourth
						// value, 1000.
						String value = line.substring(line.lastIndexOf('\t') + 1);
						
						if (line.startsWith("Pid:\t"))
							status.lowValue = Integer.valueOf(value);
						else if (line.startsWith("PPid:\t"))
							status.highValue = Integer.valueOf(value);
						else if (line.startsWith("Uid:\t"))
							status.enabled = value.equals("0");
					}
				} finally {
					in.close();
				}
				statuses.add(status);
			}
		}
		
		ArrayList<Integer> rootIds = new ArrayList<Integer>();
		ArrayList<Integer> apIds = new ArrayList<Integer>();
		
		// Root processes add their parent pid and the others add their own pid, so a shared value
		// means a non-root process is the parent of a root one. For example, app pid 1234 and a
		// uid 0 child whose PPid is 1234 give a match.
		for (VersionRange status : statuses)
			if (status.enabled)
				rootIds.add(status.highValue);
			else
				apIds.add(status.lowValue);
		
		// Find if a root process has a non-root parent process
		for (Integer parentId : rootIds)
			if (apIds.contains(parentId)) {
				rootFound = true;
				break;
			}
		
		return rootFound;
	}
	
	private static Document parseXml (String xmlMessage) throws IOException, ParserConfigurationException, SAXException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		
		try {
			// A factory is created on every call, so these settings apply to every parse this
			// class does.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException ex) {
			// Parser does not support these features
		}
		
		// Parsing from a StringReader means the text is already decoded, so an encoding
		// declaration in the XML does not change how it is read.
		DocumentBuilder builder = factory.newDocumentBuilder();
		return builder.parse(new InputSource(new StringReader(xmlMessage)));
	}
	
	/**
	 * Parses the whole message and compiles the expression again on every call. The expression
	 * must select nodes, or evaluation throws XPathExpressionException.
	 */
	private static NodeList queryNodes (String signedMessageXml, String xpathExpression) throws IOException, ParserConfigurationException, XPathExpressionException, SAXException {
		Document doc = parseXml(signedMessageXml);
		XPath xpath = XPathFactory.newInstance().newXPath();
		XPathExpression exp = xpath.compile(xpathExpression);
		return (NodeList) exp.evaluate(doc, XPathConstants.NODESET);
	}
	
	/**
	 * Collects the text content of each selected node in document order, untrimmed, so surrounding
	 * whitespace in the XML reaches the checks. No match gives an empty list.
	 */
	private static List queryTexts (String signedMessageXml, String xpathExpression) throws IOException, ParserConfigurationException, XPathExpressionException, SAXException {
		List texts = new ArrayList();
		NodeList nodes = queryNodes(signedMessageXml, xpathExpression);
		
		for (int i = 0; i < nodes.getLength(); i++)
			texts.add(nodes.item(i).getTextContent());
		
		return texts;
	}
	
	/**
	 * For each selected node, the first child element's trimmed text is the key and the last later
	 * child element's trimmed text is the value; non-element children such as whitespace are
	 * skipped. A duplicate key keeps the last value, and a node with one element maps to "". For
	 * example, <command><a>ls</a><b>0</b></command> gives "ls" mapped to "0".
	 */
	private static Map queryPairs (String signedMessageXml, String xpathExpression) throws IOException, ParserConfigurationException, XPathExpressionException, SAXException {
		NodeList commandNodes = queryNodes(signedMessageXml, xpathExpression);
		Map commands = new HashMap();
		
		for (int i = 0; i < commandNodes.getLength(); i++) {
			Node node = commandNodes.item(i);
			NodeList childrenNodes = node.getChildNodes();
			String name = "", code = "";
			boolean codeExpected = true;
			
			for (int j = 0; j < childrenNodes.getLength(); j++) {
				Node child = childrenNodes.item(j);
				
				if (!(child instanceof Element))
					continue;
				
				Element element = (Element) child;
				
				if (codeExpected) {
					name = element.getTextContent().trim();
					codeExpected = false;
				} else
					code = element.getTextContent().trim();
			}
			
			commands.put(name, code);
		}
		
		return commands;
	}
	
	/**
	 * Sums the lengths first so that one array of exact size is allocated, then copies each part
	 * at a running offset. Parts keep their list order, and an empty list gives an empty array.
	 */
	private static byte[] concatBytes (ArrayList array) {
		int size = 0;
		
		for (byte[] curArr : (ArrayList<byte[]>) array)
			size += curArr.length;
		
		byte[] sArr = new byte[size];
		int offset = 0;
		
		for (int j = 0; j < array.size(); j++) {
			System.arraycopy(array.get(j), 0, sArr, offset, ((byte[]) array.get(j)).length);
			offset += ((byte[]) array.get(j)).length;
		}
		
		return sArr;
	}
	
}
