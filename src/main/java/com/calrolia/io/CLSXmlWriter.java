package com.calrolia.io;

import com.calrolia.logging.CLSLog;
import com.calrolia.logging.CLSLogHolder;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Formatter;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.codec.binary.Base64;
import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Generic XML Parser/Crudder
 */
public class CLSXmlWriter extends CLSLogHolder {

	private Document doc = null;
	private Element rootElement = null;
	// ENCRYPTION / DECRIPTION DATA
	private final String algorithm = "Blowfish";
	private final String transformation = "Blowfish";
	// MT SYNC
	private final Object sync = new Object();

	/**
	 * Constructor, create document and root element
	 * @param log CLSLog
	 */
	public CLSXmlWriter(CLSLog log){
		super(log);
		try {
			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
			doc = docBuilder.newDocument();
		} catch (ParserConfigurationException pce) {
			logError(pce, "Unable to instatiate XML document builder");
		}

	}

	/**
	 * Add an element on the first level under the root element
	 * @param name String
	 * @return Element
	 */
	public Element addElement(String name) {
		return addElement(name, (String)null, null);
	}
	
	/**
	 * Add element under parent element
	 * @param name String
	 * @param value Object
	 * @param element Element
	 * @return Element
	 */
	public Element addElement(String name, Object value, Element element) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            BufferedOutputStream fos = new BufferedOutputStream(baos);
            try (ObjectOutputStream oos = new ObjectOutputStream(fos)) {
                oos.writeObject(value);
            }
        } catch (IOException ex) {
            logError(ex, "Unable to serialize object to Element");
        }
		return  addElement(name, baos.toByteArray(), element);
	}

	/**
	 * Add element under parent element
	 * @param name String
	 * @param value String
	 * @return Element
	 */
	public Element addElement(String name, String value) {
		return addElement(name, value, null);
	}
	
	/**
	 * Add element under parent element
	 * @param name String
	 * @param value byte[]
	 * @param element Element
	 * @return Element
	 */
	public Element addElement(String name, byte[] value, Element element) {
		try {
			return  addElement(name, new String(Base64.encodeBase64(value), "UTF-8"), element);
		} catch (UnsupportedEncodingException ex) {
			logError(ex, "Unable to encode element value");
		}
		return null;
	}
	
	/**
	 * Add element under parent element
	 * @param name String
	 * @param value String
	 * @param element Element
	 * @return Element
	 */
	public Element addElement(String name, String value, Element element) {
		Element newElement = null;
		try {
			synchronized (sync) {
				if (rootElement == null) {
					newElement = doc.createElement(name);
					rootElement = newElement;
					doc.appendChild(rootElement);
				} else {
					newElement = doc.createElement(name);
				}
				if (value != null) {
					newElement.appendChild(doc.createTextNode(value));
				}
				if (newElement != rootElement) {
					if (element == null) {
						rootElement.appendChild(newElement);
					} else {
						element.appendChild(newElement);
					}
				}
			}
		} catch (DOMException ex) {
			logError(ex, "Unable to add XML element");
		}
		return newElement;
	}

	/**
	 * Set value of an element node
	 * @param element Element
	 * @param value Object
	 */
	public void setElementValue(Element element, Object value) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            BufferedOutputStream fos = new BufferedOutputStream(baos);
            try (ObjectOutputStream oos = new ObjectOutputStream(fos)) {
                oos.writeObject(value);
            }
        } catch (IOException ex) {
        	logError(ex, "Unable to serialize object");
        }
		setElementValue(element, baos.toByteArray());
	}
	
	/**
	 * Set value of an element node
	 * @param element Element
	 * @param value byte[]
	 */
	public void setElementValue(Element element, byte[] value) {
		byte[]  encoded = Base64.encodeBase64(value);
		try {
			setElementValue(element, new String(encoded, "UTF-8"));
		} catch (UnsupportedEncodingException ex) {
			logError(ex, "Unable to encode element value");
		}
	}

	/**
	 * Set value of an element node
	 * @param element Element
	 * @param value String
	 */
	public void setElementValue(Element element, String value) {
		try {
			synchronized (sync) {
				if (element == null) {
					element = rootElement;
				}
				// The new text replaces the element's current text; child elements stay.
				for (Node child = element.getFirstChild(), next; child != null; child = next) {
					next = child.getNextSibling();
					if (child.getNodeType() == Node.TEXT_NODE) {
						element.removeChild(child);
					}
				}
				if (value == null) {
					element.appendChild(doc.createTextNode(""));
				} else {
					element.appendChild(doc.createTextNode(value));
				}
			}
		} catch (DOMException ex) {
			logError(ex, "Unable to set element value");
		}
	}

	/**
	 * Delete node from document
	 * @param path String
	 */
	public boolean deleteNode(String path) {
		Node node = getNode(path);
	    return deleteNode(node);
	}
	
	/**
	 * Delete node from document
	 * @param node Node
	 */
	public boolean deleteNode(Node node) {
		if (node == null) {
			return false;
		}
		synchronized (sync) {
		    Node nodeParent= node.getParentNode();
			try {
			    if (nodeParent == null) {
			        rootElement.removeChild(node);
			    } else {
			    	nodeParent.removeChild(node);
			    }				
				return true;
			} catch (DOMException ex) {
			    logError(ex, "Unable to remove node: " + node.getNodeName());
			}
		}
		return false;
	}

	/**
	 * Retrieve a single node based on xPath query
	 * @param path String
	 * @return Node
	 */
	public Node getNode(String path) {
		NodeList list = null;
		XPathFactory xpathF = XPathFactory.newInstance();
		XPath xpath = xpathF.newXPath();
		try {
			synchronized (sync) {
				list = (NodeList) xpath.evaluate(path, doc, XPathConstants.NODESET);
			}
		} catch (XPathExpressionException xee) {
			logError(xee, "Unable to evaluate path: " + path);
		}
		if ((list != null) && (list.getLength() > 0)) {
			return list.item(0);
		}
		return null;
	}

	/**
	 * Retrieve the node value of a single string based on xPath query
	 * @param path String
	 * @return String
	 */
	public String getNodeValue(String path) {
		Node node = getNode(path);
		if (node != null) {
			return node.getTextContent();
		}
		return null;
	}

	/**
	 * Retrieve the list of child nodes
	 * @param path String
	 * @return NodeList
	 */
	public NodeList getNodeList(String path) {
		Node node = getNode(path);
		if (node != null) {
			return node.getChildNodes();
		}
		return null;
	}

	/**
	 * Retrieve attribute value
	 * @param path String
	 * @param name String
	 * @return String
	 */
	public String getAttributeVlaue(String path, String name) {
		Node node = getNode(path);
		if (node != null) {
			return getAttributeVlaue(node, name);
		}
		return null;
	}

	/**
	 * Retrieve attribute value of a node
	 * @param node Node
	 * @param name String
	 * @return String
	 */
	public String getAttributeVlaue(Node node, String name) {
		NamedNodeMap attribs = node.getAttributes();
		Node attrib = attribs.getNamedItem(name);
		if (attrib != null) {
			return attrib.getNodeValue();
		}
		return null;
	}
	
	/**
	 * Add attribute to an element
	 * @param element Element
	 * @param name String
	 * @param value String
	 * @return Attr
	 */
	public Attr addAttribute(Element element, String name, String value) {
		Attr attr = null;
		synchronized (sync) {
			attr = doc.createAttribute(name);
			attr.setValue(value);
			element.setAttributeNode(attr);
		}
		return attr;
	}

	/**
	 * Return Document as a byte array
	 * @return byte[]
	 */
	public byte[] toBytes() {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			synchronized (sync) {
				DOMSource source = new DOMSource(doc);
				Result result = new StreamResult(out);
				TransformerFactory factory = TransformerFactory.newInstance();
				Transformer transformer = factory.newTransformer();
				transformer.transform(source, result);
			}
			return out.toByteArray();
		} catch (TransformerConfigurationException ex) {
			logError(ex, "Unable transform configuration");
		} catch (TransformerException ex) {
			logError(ex, "Unable convert XML document to byte array");
		}
		return null;
	}
	
	/**
	 * Return the maximum number of bytes allowed for the encryption key
	 * @return int
	 */
	public int getMaxKeyLength() {
        try {
            return Cipher.getMaxAllowedKeyLength(transformation) / 8;
        } catch (NoSuchAlgorithmException ex) {
            logError(ex, "Unable get max key length"); 
        }
        return 0;
	}

	/**
	 * Save Document to a file
	 * @param inFile File
	 * @return boolean
	 */
	public boolean writeFile(File inFile){
		if (inFile == null) {
			return false;
		}
		try {
			synchronized (sync) {
				TransformerFactory transformerFactory = TransformerFactory.newInstance();
				Transformer transformer = transformerFactory.newTransformer();
				DOMSource source = new DOMSource(doc);
				StreamResult result = new StreamResult(inFile);
				transformer.transform(source, result);
			}
		} catch (TransformerException tfe) {
			logError(tfe, "Unable to save XML document to file");
			return false;
		}
		return true;
	}
	
	/**
	 * Save Document to an encrypted file
	 * @param inFile File
	 * @param secretKey String
	 * @return boolean
	 */
	public boolean writeFile(File inFile, String secretKey) {
		if (inFile == null){
			return false;
		}
		byte[] encryptedBuffer;
		// ENCRYPT DATA
		try {
			secretKey = hashPassword(secretKey);
			if (secretKey.length() > getMaxKeyLength()) {
				secretKey = secretKey.substring(0, getMaxKeyLength());
			}
			SecretKeySpec keySpec = new SecretKeySpec(secretKey.getBytes(), algorithm);
			Cipher cipher = Cipher.getInstance(transformation);
			cipher.init(Cipher.ENCRYPT_MODE, keySpec);
			try {
				encryptedBuffer = cipher.doFinal(toBytes());
			} catch (IllegalBlockSizeException ex) {
				logError(ex, "Unable to encrypt data, bad block size"); 
				return false;
			} catch (BadPaddingException ex) {
				logError(ex, "Unable to encrypt data, bad padding"); 
				return false;
			}
		} catch (NoSuchAlgorithmException ex) {
			logError(ex, "Unable to get cipher instance, algorithm not found");
			return false;
		} catch (NoSuchPaddingException ex) {
			logError(ex, "Unable to get cipher instance, no such padding");
			return false;
		} catch (InvalidKeyException ex) {
			logError(ex, "Unable to get init cipher, invalid key");
			return false;
		}
		// WRITE ENCRYPTED DATA TO FILE
		try {
			synchronized (sync) {
				FileOutputStream fos = new FileOutputStream(inFile);
				BufferedOutputStream bos = new BufferedOutputStream(fos);
				try {
                    bos.write(encryptedBuffer);
                    bos.close();
                } catch (IOException ex) {
                    logError(ex, "Unable to write encrypted XML file");
                    try { fos.close(); } catch (IOException ignore) { }
                    return false;
                }
			}
		} catch (FileNotFoundException ex) {
			logError(ex, "Unable to create output stream");
			return false;
		}
		return true;
	}

	/**
	 * Read Document from a file
	 * @param inFile File
	 * @return boolean
	 */
	public boolean readFile(File inFile) {
		if (inFile == null){
			return false;
		}
		synchronized (sync) {
			// READ FULL FILE CONTENT
			byte[] buffer;
			try {
				FileInputStream fis = new FileInputStream(inFile);
				buffer = new byte[(int) inFile.length()];
				BufferedInputStream bis = new BufferedInputStream(fis);
				try {
					bis.read(buffer);
					bis.close();
				} catch (IOException ex) {
					logError(ex, "Unable to read XML file"); 
					try { fis.close(); } catch (IOException ignore) { }
					return false;
				}
			} catch (FileNotFoundException ex) {
				logError(ex, "XML file not found"); 
				return false;
			}
			try {
				DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
				// Reject DTDs so the file cannot pull in external entities
				docFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
				try {
					ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
					doc = docBuilder.parse(bais);
					rootElement = doc.getDocumentElement();
				} catch (SAXException ex) {
					logError(ex, "Unable to parse XML document"); 
					return false;
				} catch (IOException ex) {
					logError(ex, "Unable to load XML document"); 
					return false;
				}
			} catch (ParserConfigurationException ex) {
				logError(ex, "Unable to instatiate XML document builder");
				return false;
			}
		}
		return true;
	}

	/**
	 * Read Document from encrypted file
	 * @param inFile File
	 * @param secretKey String
	 * @return boolean
	 */
	public boolean readFile(File inFile, String secretKey) {
		if ((inFile == null) || (secretKey == null)) {
			return false;
		}
		byte[] encryptedBuffer;
		synchronized (sync) {
			// READ FULL FILE CONTENT
			try {
				FileInputStream fis = new FileInputStream(inFile);
				encryptedBuffer = new byte[(int) inFile.length()];
				BufferedInputStream bis = new BufferedInputStream(fis);
				try {
					int actualRead = bis.read(encryptedBuffer);
					if (actualRead != inFile.length()){
						logWarn("Bytes read(" + actualRead  + ") does not match file size(" + inFile.length() + ")");
					}
					bis.close();
				} catch (IOException ex) {
					logError(ex, "Unable to read XML file");
					try { fis.close(); } catch (IOException ignore) { }
					return false;
				}
			} catch (FileNotFoundException ex) {
				logError(ex, "XML file not found"); 
				return false;
			}
		}
		// DECRYPT DATA
        ByteArrayInputStream baisUnencryptedBuffer; 
		try {
			secretKey = hashPassword(secretKey);
			if (secretKey.length() > getMaxKeyLength()) {
				secretKey = secretKey.substring(0, getMaxKeyLength());
			}
			SecretKeySpec keySpec = new SecretKeySpec(secretKey.getBytes(), algorithm);
			Cipher cipher = Cipher.getInstance(transformation);
			cipher.init(Cipher.DECRYPT_MODE, keySpec);
			byte[] unencryptedBuffer; 
			try {
				unencryptedBuffer = cipher.doFinal(encryptedBuffer);
				baisUnencryptedBuffer = new ByteArrayInputStream(unencryptedBuffer);
			} catch (IllegalBlockSizeException ex) {
				logError(ex, "Unable to dencrypt data, bad block size"); 
				return false;
			} catch (BadPaddingException ex) {
				if (getLog() != null) {
					logError(ex, "Unable to dencrypt data, bad padding"); 
					try {
						logDump("Encrypted cache buffer: ", new String(encryptedBuffer, "UTF-8"));
					} catch (UnsupportedEncodingException ex1) {
						logError(ex1, "Unable to dump encrypted content");
					}
				}
				return false;
			}
		} catch (NoSuchAlgorithmException ex) {
			logError(ex, "Unable to get cipher instance, algorithm not found");
			return false;
		} catch (NoSuchPaddingException ex) {
			logError(ex, "Unable to get cipher instance, no such padding");
			return false;
		} catch (InvalidKeyException ex) {
			logError(ex, "Unable to get init cipher, invalid key");
			return false;
		}
		// PARSE DECRYPTED CONTENT
		try {
			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			// Reject DTDs so the file cannot pull in external entities
			docFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
			try {
				synchronized (sync) {
					doc = docBuilder.parse(baisUnencryptedBuffer);
					rootElement = doc.getDocumentElement();
				}
			} catch (SAXException ex) {
				logError(ex, "Unable to parse XML document");
				return false;
			} catch (IOException ex) {
				logError(ex, "Unable to load XML document");
				return false;
			}
		} catch (ParserConfigurationException ex) {
			logError(ex, "Unable to instatiate XML document builder");
			return false;
		}
		return true;
	}

	/**
	 * Hash a clear string with SHA-1
	 * @param password String
	 * @return String
	 */
	private String hashPassword(String password) {
		String hashedPassword = password;
		try {
			MessageDigest crypt = MessageDigest.getInstance("SHA-1");
			crypt.reset();
			crypt.update(password.getBytes("UTF-8"));
			hashedPassword = byteToHex(crypt.digest());
		} catch(NoSuchAlgorithmException | UnsupportedEncodingException ex) {
			logError(ex, "Unable to encrypt password");
		}
		return hashedPassword;
	}

	private static String byteToHex(final byte[] hash) {
		Formatter formatter = new Formatter();
		for (byte b : hash) {
			formatter.format("%02x", b);
		}
		return formatter.toString();
	}
}
