package com.dalnevan.util;

import com.dalnevan.log.Log;
import com.dalnevan.log.LogFactory;
import com.dalnevan.util.classloader.ResourceLoader;
import com.dalnevan.util.convert.ConvertUtils;
import com.dalnevan.util.convert.IConverter;
import com.dalnevan.util.property.IPropertyAccessCache;
import com.dalnevan.util.property.IPropertyCompiler;
import com.dalnevan.util.property.PropertyCompiler;
import com.dalnevan.util.property.PropertySource;
import com.dalnevan.util.property.ReflectionPropertyAccessCache;
import com.dalnevan.util.security.IMRulesSecurityManager;
import com.dalnevan.util.security.MRulesSecurityManagers;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Config Discovery loads all configuration resources of the MASSA FMK utilities module.
 * 
 * It permits to:
 * <ul>
 * <li>Register security managers.</li>
 * <li>Override the default Property Compiler and Property Access Cache.</li>
 * <li>Load package imports used for Class resolution.</li>
 * <li>Register converters.</li>
 * <li>Run extra initializers.</li>
 * </ul>
 * 
 * Configuration is discovered when this class is initialized, which can be triggered explicitly with {@code load()}.
 * 
 * Configuration sources are the {@code mrules-utils.xml} resources found in the classpath. Each one has a root element
 * {@code <mrulesconfig>} which can declare the following nodes: [import, securityManager, converter, propertyCompiler,
 * propertyAccessCache, extraInitializer].
 * 
 * Root nodes are ordered by their mandatory {@code priority} (Integer) attribute, in ascending order.
 * 
 * <pre>
 * - {@code import} : Imports a package in Java for resolving non-fully qualified classes.
 * - {@code securityManager} : Instantiates a {@code IMRulesSecurityManager} configured from its child nodes.
 * - {@code propertyCompiler} : Defines the property compiler to be used; the last one in priority order wins.
 * - {@code propertyAccessCache} : Defines the property access cache to be used; the last one in priority order wins.
 * - {@code converter} : Instantiates a {@code IConverter} with properties defined as {@code <property name="">value</property>}.
 * Converters can be generic or only applied for a given Class in Java, depending on the value of {@code fortype} attribute.
 * - {@code extraInitializer} : Instantiates a {@code ExtraInitializer} class and runs its {@code load()} method.
 * </pre>
 * 
 */
public class ConfigDiscovery {
	private static final Log LOG = LogFactory.getLog(ConfigDiscovery.class);

	/**
	 * User-data key under which each root's priority is stored and copied to its child nodes.
	 */
	private static final String PRIORITY_KEY = "PRIORITY_KEY";

	/**
	 * XML config doc node name
	 */
	public static final String NODE_MAIN = "mrulesconfig";
	/**
	 * XML import node name
	 */
	public static final String NODE_IMPORT = "import";
	/**
	 * XML security manager node name
	 */
	public static final String NODE_SECURITY_MANAGER = "securityManager";
	/**
	 * XML property compiler node name
	 */
	public static final String NODE_PROPERTY_COMPILER = "propertyCompiler";
	/**
	 * XML property access cache node name
	 */
	public static final String NODE_PROPERTY_ACCESS_CACHE = "propertyAccessCache";
	/**
	 * XML converter node name
	 */
	public static final String NODE_CONVERTER = "converter";
	/**
	 * XML property node name (within a converter)
	 */
	public static final String NODE_PROPERTY = "property";
	/**
	 * XML extra initializer node name
	 */
	public static final String NODE_EXTRA_INITIALIZER = "extraInitializer";

	private static final String ATTR_CLASS = "class";

	private static IPropertyCompiler propertyCompiler;

	private static IPropertyAccessCache propertyAccessCache;

	/**
	 * Triggers class initialization, and thus configuration discovery.
	 */
	public static void load(){}

	/**
	 * Runs the configuration discovery when the class is initialized.
	 */
	static
	{
		// This block runs before the licence block below, as static initializers run in textual
		// order, so configuration is discovered first and a discovery failure stops initialization
		// before the licence is checked.
		try
		{
			discover();
		}
		catch(UtilsException ue)
		{
			LOG.fatal("Error in configuration discovery.", ue);
			// UtilsException is checked and cannot leave a static initializer, so it is wrapped.
			// Once initialization fails, later uses of this class fail too and reload() cannot
			// recover it.
			throw new ExceptionInInitializerError(ue);
		}
		catch(RuntimeException ue)
		{
			LOG.fatal("Error in configuration discovery.", ue);
			// Unchecked exceptions are rethrown as they are and the JVM wraps them in
			// ExceptionInInitializerError.
			throw ue;
		}
	}

	private static final String __MODULE_NAME = "FMK";

	private static final String __LICENCE_VERSION = "2";

	/**
	 * Zero means no end date. It is assigned by the licence block below only when the licence
	 * gives one.
	 */
	private static long __LICENCE_ENDS = 0;

	/**
	 * Verifies the licence signature, version, module and end date.
	 */
	static
	{
		try
		{
			Cipher c1 = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			KeyFactory kf = KeyFactory.getInstance("RSA");

			PublicKey pu = kf.generatePublic(
					new X509EncodedKeySpec(Base64.decode("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ==".toCharArray()))
				);
			c1.init(Cipher.DECRYPT_MODE, pu);
			
			// The licence holds if decrypting LC2 with the embedded public key gives exactly the
			// SHA-256 digest of LC1 encoded as UTF-8.
			if (!Arrays.equals(c1.doFinal(LicenceHelper.LC2), MessageDigest.getInstance("SHA-256").digest(LicenceHelper.LC1.getBytes(Charset
								.forName("UTF-8")))))
            {
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
            }
			
			String[] splitLic;
			// LC1 is split on '|' and needs at least five fields: index 1 is the version, index 2
			// the modules and index 4 the end time in epoch milliseconds, where blank means no
			// end. Fewer fields or a non-numeric end lead to an invalid licence through the
			// generic catch below.
			if(!(splitLic = LicenceHelper.LC1.split("\\|"))[4].trim().isEmpty())
			{
				__LICENCE_ENDS = Long.parseLong(splitLic[4]);
			}
			
			if(!__LICENCE_VERSION.equals(splitLic[1]))
			{
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, splitLic[1]));
			}
			
			// Both semicolons are optional and the pattern is wrapped in ".*", so any module field
			// containing the module name passes, such as "A;FMK;B".
			if(!splitLic[2].matches(".*\\;?" +__MODULE_NAME + "\\;?.*"))
			{
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, __MODULE_NAME));
			}
			
			checkLicence();
			
			LicenceHelper.printLicence(splitLic);
		}
		catch (LicenceException e)
		{
			// Rethrown as is so its specific message (version, module, expired) is kept. Every
			// other failure below is reported as an invalid licence.
			throw e;
		}
		catch (Exception e)
		{
			throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
		}
	}
	
	protected ConfigDiscovery(){}

	/**
	 * Runs the configuration discovery again.
	 */
	public static synchronized void reload(){
		try
		{
			// Runs the same steps as class initialization. Defaults are reset first, so a failure
			// partway through leaves the defaults plus whatever was registered before the failing
			// node.
			discover();
		}
		catch (UtilsException e)
		{
			// Reported the same way as an initialization failure, even though the class is already
			// initialized.
			throw new ExceptionInInitializerError(e);
		}
	}

	public static IPropertyCompiler getPropertyCompiler()
	{
		return propertyCompiler;
	}

	public static IPropertyAccessCache getPropertyAccessCache()
	{
		return propertyAccessCache;
	}

	/**
	 * @return base name of the configuration resources
	 */
	protected String getFileName()
	{
		// discover() always uses a plain ConfigDiscovery, so it always reads "mrules-utils.xml". A
		// subclass that overrides this and calls discoverConfig reads its own resources.
		return "mrules-utils";
	}

	// internal
	private static void discover()
			throws UtilsException
	{
		// sets default
		registerPropertyCompiler(null);
		// Defaults are restored before reading, so a reload without these nodes drops earlier
		// overrides. Converters are not reset here.
		registerPropertyAccessCache(null);
		MRulesSecurityManagers.removeAll();
		ConfigDiscovery cd = new ConfigDiscovery();
		// Passes this module's message code for failures raised during discovery.
		cd.discoverConfig(Messages.MRU_INITIALIZATION_ERROR);
	}

	/**
	 * Reads the configuration files and registers their nodes.
	 * 
	 * @param noDiscoveryException message used when discovery fails
	 * @throws UtilsException
	 *             on any failure at discovery time
	 */
	protected final void discoverConfig(MessageCode noDiscoveryException)
			throws UtilsException
	{
		try
		{
			HashMap<String, ArrayList<Node>> nodesDiscovered = discoverNodes(discoverFiles());
			registerDiscoveredNodes(nodesDiscovered);
			// any node left in the map was not recognized
			if(!nodesDiscovered.isEmpty())
			{
				// The map is a HashMap, so which unknown node is reported depends on its iteration
				// order when more than one kind is left.
				Node unknownNode = nodesDiscovered.values().iterator()
						.next().get(0);

				throw new XMLUtilsException(new MessageInfo(
						Messages.XML_UNKNOWN_NODE_NAME, NODE_MAIN,
						unknownNode.getNodeName()),
						(Integer) unknownNode.getUserData(PositionalXMLReader.LINE_NUMBER_KEY_NAME));
			}
		}
		catch (Exception e)
		{
			// Every failure, XML errors included, is reported under the caller's message code with
			// the original as cause.
			throw new UtilsException(new MessageInfo(noDiscoveryException), e);
		}
	}

	/**
	 * 
	 * @param discoverFiles main nodes ordered by priority
	 * @return sub nodes grouped by node name
	 * @throws XMLUtilsException
	 */
	private static HashMap<String, ArrayList<Node>> discoverNodes(
			List<Node> discoverFiles)
			throws XMLUtilsException
	{
		HashMap<String, ArrayList<Node>> nodesDiscovered = new HashMap<String, ArrayList<Node>>();

		// Iterate main nodes ordered by priority low priority first (grouped by node name)
		Node root, subRoot;
		ArrayList<Node> nodeContainer;
		for (Iterator<Node> iterator = discoverFiles.iterator(); iterator
				.hasNext();)
		{
			root = iterator.next();
			// Iterates on all sub nodes putting them all grouped by node name
			for (subRoot = PositionalXMLReader.nextElement(
					root.getFirstChild(), false); subRoot != null; subRoot = PositionalXMLReader
					.nextElement(subRoot, true))
			{
				nodeContainer = nodesDiscovered.get(subRoot.getNodeName());
				if (nodeContainer == null)
				{
					nodeContainer = new ArrayList<Node>();
					nodesDiscovered.put(subRoot.getNodeName(), nodeContainer);
				}
				// Each child copies the priority of its root. Because roots come sorted, every
				// list is in ascending priority, and in document order within a file.
				subRoot.setUserData(PRIORITY_KEY,
						root.getUserData(PRIORITY_KEY), null);
				nodeContainer.add(subRoot);
			}
		}

		return nodesDiscovered;
	}

	/**
	 * Reads all resources in classpath with name of
	 * {@link ConfigDiscovery#getFileName()} and ending with extension .xml as XML. 
	 * 
	 * @return ordered list by priority low to high nodes of type {@value ConfigDiscovery#NODE_MAIN}
	 * @throws XMLUtilsException
	 * @throws IOException
	 */
	private ArrayList<Node> discoverFiles()
			throws IOException, XMLUtilsException
	{
		ArrayList<Node> discoveredNodes = new ArrayList<Node>();
		// load files
		Enumeration<URL> itEm = ResourceLoader.getResources(getFileName()
				+ ".xml");

		Node nd;

		URL dtd = ResourceLoader.getResource(getFileName() + ".dtd");

		while (itEm.hasMoreElements())
		{
			// Seeks the root node of each file
			nd = readXmlfile(dtd, itEm.nextElement());
			// The first element of each file must be the mrulesconfig root, otherwise reading
			// stops with an error at that node's line.
			nd = PositionalXMLReader.nextElement(nd.getFirstChild(), false);
			if (!NODE_MAIN.equals(nd.getNodeName()))
			{
				throw new XMLUtilsException(new MessageInfo(
						Messages.XML_UNSUPPORTED_NODE_TYPE, nd.getNodeName()),
						(Integer) nd.getUserData(PositionalXMLReader.LINE_NUMBER_KEY_NAME));
			}

			// if not integer just throw exception
			Integer priority = 0;
			try
			{
				// The priority attribute is mandatory and must parse as an Integer, such as "10"
				// or "-5".
				priority = Integer.valueOf(PositionalXMLReader.getAttrData(nd,
						"priority", true));
			}
			catch (NumberFormatException e)
			{
				throw new XMLUtilsException(new MessageInfo(
						Messages.XML_EXPECTED_ATTR, "priority (Integer)"),
						(Integer) nd.getUserData(PositionalXMLReader.LINE_NUMBER_KEY_NAME));
			}
			// Set on every root, so the comparator never sees a null priority.
			nd.setUserData(PRIORITY_KEY, priority, null);
			discoveredNodes.add(nd);
		}
		// low priority first
		Collections.sort(discoveredNodes, new MainNodeComparator());
		return discoveredNodes;
	}

	/**
	 * Reads the given XML, resolving entities with the given DTD.
	 * 
	 * @param dtd DTD used for any entity
	 * @param url XML to read
	 * @return the parsed document
	 * @throws XMLUtilsException
	 */
	private static Document readXmlfile(final URL dtd, URL url)
			throws XMLUtilsException
	{
		Document doc;
		// The stream is closed whether parsing succeeds or fails.
		try (InputStream is = url.openStream())
		{
			doc = PositionalXMLReader.readXML(
					new InputSource(is),
					new EntityResolver() {

						@Override
						public final InputSource resolveEntity(String publicId, String systemId)
								throws IOException
						{
							// Every entity, whatever its system id, resolves to the same DTD found
							// next to the configuration files.
							InputSource is = new InputSource(dtd.openStream());
							is.setPublicId(publicId);
							is.setSystemId(dtd.toExternalForm());
							return is;
						}
					});
		}
		catch (Exception e)
		{
			throw new XMLUtilsException(new MessageInfo(
					Messages.XML_READING_FAILED), e);

		}
		return doc;
	}

	/**
     * Registers discovered nodes.
     * By default performs following default operations:
     * <ul>
     * <li>Registers declared converters from nodes {@value ConfigDiscovery#NODE_CONVERTER} with given properties.</li>
     * <li>Registers the Security Managers configured from nodes {@value ConfigDiscovery#NODE_SECURITY_MANAGER}.</li>
     * <li>Registers the Property Compiler based on node {@value ConfigDiscovery#NODE_PROPERTY_COMPILER}</li>
     * <li>Registers the Property Access Cache based on node {@value ConfigDiscovery#NODE_PROPERTY_ACCESS_CACHE}</li>
     * <li>Adds new imported packages to Class resolver from nodes {@value ConfigDiscovery#NODE_IMPORT}</li>
     * <li>Executes declared extra initializers from nodes {@value ConfigDiscovery#NODE_EXTRA_INITIALIZER}</li>
     * </ul>
     * Handled nodes are removed from the map; nodes that are not recognized stay in it.
     * @param discoveredNodes the nodes grouped by kind
     * @throws UtilsException on any issue
     */
	protected void registerDiscoveredNodes(Map<String, ArrayList<Node>> discoveredNodes)
			throws UtilsException
	{
		//
		// Converters
		//
		Node nd;
		ArrayList<Node> nodeList;
		if ((nodeList = discoveredNodes.remove(NODE_CONVERTER)) != null)
		{
			for (Iterator<Node> iterator = nodeList.iterator(); iterator.hasNext();)
			{
				// Converters are handled first, so their properties are set with the property
				// compiler active at this point, not one declared by a propertyCompiler node.
				handleConverter(iterator.next());
			}
		}

		//
		// Security Managers
		//
		// in reverse priority order
		if ((nodeList = discoveredNodes.remove(NODE_SECURITY_MANAGER)) != null
				&& !nodeList.isEmpty())
		{
			// Highest priority first. registerSecurityManager skips a class already declared, so
			// for a repeated class only the highest-priority node is used.
			for (int i = nodeList.size() - 1; i >= 0; i--)
			{
				registerSecurityManager(nodeList.get(i));
			}
		}

		//
		// Property Compiler (gets latest or most prioritary)
		//
		IPropertyCompiler newPC = null;
		if ((nodeList = discoveredNodes.remove(NODE_PROPERTY_COMPILER)) != null
				&& !nodeList.isEmpty())
		{
			// last one is most prioritary
			nd = nodeList.get(nodeList.size() - 1);
			newPC = (IPropertyCompiler)MBeanUtils.staticCall(MBeanUtils.forName(PositionalXMLReader.getAttrData(nd, ATTR_CLASS, true),
							false), "getInstance");
		}
		// If getInstance() returns null, the default set in discover() stays in place.
		if(newPC != null)
		{
			registerPropertyCompiler(newPC);
		}

		//
		// Property Access Cache (gets latest or most prioritary)
		//
		IPropertyAccessCache newCache = null;
		if ((nodeList = discoveredNodes.remove(NODE_PROPERTY_ACCESS_CACHE)) != null
				&& !nodeList.isEmpty())
		{
			// last one is most prioritary
			nd = nodeList.get(nodeList.size() - 1);
			
			newCache = (IPropertyAccessCache)MBeanUtils.staticCall(MBeanUtils.forName(PositionalXMLReader.getAttrData(nd, ATTR_CLASS, true),
							false), "getInstance");
		}
		if(newCache != null)
		{
			registerPropertyAccessCache(newCache);
		}

		//
		// Imports
		//
		if ((nodeList = discoveredNodes.remove(NODE_IMPORT)) != null)
		{
			for (Iterator<Node> iterator = nodeList.iterator(); iterator.hasNext();)
			{
				// Imports are registered after converters, security managers and the property
				// classes have been handled.
				handleImport(iterator.next());
			}
		}

		//
		// Extra Initializers
		//
		if ((nodeList = discoveredNodes.remove(NODE_EXTRA_INITIALIZER)) != null)
		{
			for (Iterator<Node> iterator = nodeList.iterator(); iterator.hasNext();)
			{
				handleExtraInitializer(iterator.next());
			}			
		}
	}

	/**
	 * Registers the property compiler to use, or the default one when {@code null}.
	 * @param customCompiler the new compiler
	 */
	public static void registerPropertyCompiler(IPropertyCompiler customCompiler)
	{
		IPropertyCompiler newPC = customCompiler == null ? PropertyCompiler.getInstance() : customCompiler;
		if(LOG.isInfoEnabled())
		{
			if (customCompiler == null)
			{
				LOG.info("Setting default Property Compiler: " + newPC.getClass());
			}
			else
			{
				LOG.info("Overriding Property Compiler: " + newPC.getClass());
			}
		}
		ConfigDiscovery.propertyCompiler = newPC;
	}

	/**
	 * Registers the property access cache to use, or the default one when {@code null}.
	 * @param customCache the new cache
	 */
	public static void registerPropertyAccessCache(IPropertyAccessCache customCache)
	{
		IPropertyAccessCache newPAC = customCache == null ? ReflectionPropertyAccessCache
				.getInstance() : customCache;

		if (LOG.isInfoEnabled())
		{
			if (customCache == null)
			{
				LOG.info("Setting default Property Access Cache: "
						+ newPAC.getClass());
			}
			else
			{
				LOG.info("Overriding Property Access Cache: "
						+ newPAC.getClass());
			}
		}
		ConfigDiscovery.propertyAccessCache = newPAC;
	}

	/**
	 * Processes an import node
	 * 
	 * @param nd the import node
	 * @throws XMLUtilsException 
	 */
	private static void handleImport(Node nd)
			throws XMLUtilsException
	{
		MBeanUtils.registerImportedPackage(PositionalXMLReader.getAttrData(nd,
				"package", true));
	}

	/**
	 * Processes a converter node: instantiates the converter, sets its properties and registers it,
	 * for the type given by the {@code fortype} attribute if any.
	 * 
	 * @param converterRoot the converter node
	 * @throws UtilsException
	 */
	private static void handleConverter(Node converterRoot)
			throws UtilsException
	{
		// A blank or missing fortype registers a generic converter; otherwise the converter
		// applies only to the named class.
		String type = null;
		IConverter instance = MBeanUtils.newInstance(PositionalXMLReader.getAttrData(converterRoot,
				ATTR_CLASS, true), IConverter.class);

		type = PositionalXMLReader.getAttrData(converterRoot, "fortype", false);
		
		for (Node subRoot = PositionalXMLReader.nextElement(
				converterRoot.getFirstChild(), false); subRoot != null; subRoot = PositionalXMLReader
				.nextElement(subRoot, true))
		{
			// Only property children are allowed inside a converter. Any other element stops
			// discovery.
			if (!NODE_PROPERTY.equals(subRoot.getNodeName()))
			{
				throw new UtilsException(new MessageInfo(Messages.XML_UNKNOWN_NODE_NAME,
						NODE_CONVERTER, subRoot.getNodeName()));
			}
			String name = PositionalXMLReader.getAttrData(subRoot, "name", true);
			// Values are passed as the raw text content and left to the property setter to
			// convert.
			String value = subRoot.getTextContent();

			try
			{
				// Uses the current getPropertyCompiler(), which during discovery is the default
				// one restored by discover().
				getPropertyCompiler().compile(name)
						.set(new PropertySource(instance),
								value);
			}
			catch (Exception e)
			{
				throw new UtilsException(new MessageInfo(
						Messages.MRU_ERROR_ON_PROPERTY_ACCESS, name, instance
								.getClass().getName()), e);
			}
		}
		
		if(type == null || StringUtils.isEmpty(type)) 
		{
			ConvertUtils.getDefaultInstance().registerConverter(instance);
		}
		else
		{
			// register converter		
			ConvertUtils.getDefaultInstance().registerConverter(instance, MBeanUtils.forName(type, false));
		}		
	}
	
	/**
	 * Instantiates, configures and declares a security manager, unless one of the same class is already declared.
	 * @param securityManagerRoot the security manager node
	 * @throws UtilsException
	 */
	private static void registerSecurityManager(Node securityManagerRoot)
			throws UtilsException
	{
		
		Class<?> smClas = MBeanUtils.forName(
				PositionalXMLReader.getAttrData(securityManagerRoot, ATTR_CLASS, true), false);

		// Keeps the first declaration of a class. Since managers are registered from highest
		// priority down, lower-priority duplicates are dropped.
		if(MRulesSecurityManagers.hasManager(smClas.asSubclass(IMRulesSecurityManager.class)))
		{
			return;
		}
		
		IMRulesSecurityManager im = (IMRulesSecurityManager) MBeanUtils.newInstance(smClas);

		// The manager is configured from the child elements of its node before it is declared.
		PositionalXMLReader.autoSetFromChildren(securityManagerRoot, im, null);

		// registers security manager
		MRulesSecurityManagers.declare(im);
	}
	
	/**
	 * Sorts main nodes by ascending priority.
	 */
	private static final class MainNodeComparator implements Serializable, Comparator<Node>
	{
		private static final long serialVersionUID = 1L;

		@Override
		public final int compare(Node o1, Node o2)
		{
			Integer pr0 = (Integer) o1.getUserData(PRIORITY_KEY);
			Integer pr1 = (Integer) o2.getUserData(PRIORITY_KEY);
			
			// compareTo is used instead of subtraction, so extreme priorities cannot overflow the
			// result.
			return pr0.compareTo(pr1);
		}
	}
	
	/**
	 * Throws when the licence end date has passed.
	 */
	private static void checkLicence()
	{		
		// An end of zero or less means the licence never expires.
		if(__LICENCE_ENDS > 0 && System.currentTimeMillis() > __LICENCE_ENDS)
		{
			throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
		}
	}
	
	/**
	 * Handles an extra initializer, a class that implements custom initialization code.
	 * 
	 * @param extraInitializer the extra initializer node
	 * @throws UtilsException on class error
	 */
	private static void handleExtraInitializer(Node extraInitializer) throws UtilsException
	{
		String className = PositionalXMLReader.getAttrData(extraInitializer, ATTR_CLASS, true);
		Class<?> cls = null;
		try
		{
			// A class that fails to load is only logged here and is then reported below with the
			// same message as a class of the wrong type.
			cls = MBeanUtils.forName(className, false);
		}
		catch (UtilsException e)
		{
			LOG.error("Error when retrieving extra initializer class.", e);
		}
		
		if(cls != null && ExtraInitializer.class.isAssignableFrom(cls))
		{
			((ExtraInitializer)MBeanUtils.newInstance(cls)).load();
		}
		else
		{
			throw new UtilsException(new MessageInfo(Messages.MRU_EXTRA_INITIALIZER_CLASS, className, ExtraInitializer.class.getName()));
		}
	}
}
