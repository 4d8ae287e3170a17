/*
 * Starts an embedded Equinox framework from system properties and then reaches the bridge and
 * renderer bundles only through reflection. init sets the osgi.* properties, may write a
 * development config.ini, starts the framework, looks up each bridge Method and keeps it in a
 * static field. The public forwarders then invoke those methods with null as the target.
 * initWebClientRendering is a second path: it loads the renderer port plus only the exitServer and
 * closeSession bridge methods through FrameworkAccess, and marks the process as a webserver. Every
 * Method field starts null, and several server-side calls do nothing when their field is still
 * null.
 */
package com.zentaria.webbridge;

import com.zentaria.systemutils.SystemUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.SecureRandom;

import org.eclipse.equinox.servletbridge.FrameworkAccess;

public class Web
{
    /**
     * Set by init even when startup fails, so a failed start is not retried until exit clears the
     * flag.
     */
    private static volatile boolean initialized = false;
    private static String processSuffix = null;
    /**
     * Filled by configureAndStart through EquinoxStarter, or by initWebClientRendering through
     * FrameworkAccess when it is still null and cs.clientonly is unset.
     */
    private static Class<?> bridgeClass;
    /**
     * The bridge Methods below are looked up once in configureAndStart and invoked statically. A
     * null here means init has not run, or failed before it reached this lookup.
     */
    private static Method initSessionMethod;
    private static Method runCommandMethod;
    private static Method storeInputAttachmentMethod;
    private static Method runCommandWithAttachmentMethod;
    private static Method removeInputObjectMethod;    
    private static Method getAttachmentMethod;
    private static Method unblockAfterSendingAttachmentsMethod;
    private static Method answerHandledMethod;
    private static Method isBlockedMethod;
    private static Method hasAnySessionsMethod;
    private static Method closeSessionMethod;
    private static Method exitClusterMethod;
    private static Method exitServerMethod;
    private static Method onShutdownMethod;
    private static Method onDisconnectMethod;
    /**
     * Looked up only on an application server, so setUserMode and setLicenseUsername need that
     * mode and a completed init.
     */
    private static Method setUserModeMethod;
    private static Method setLicenseUsernameMethod;
    private static Method isAliveMethod;
    
    /**
     * Loaded once by initWebClientRendering. The renderer Methods below are instance methods,
     * called on the object returned by its static getInstance.
     */
    private static Class<?> rendererPortClass;
    private static Method setMessageSenderMethod;
    private static Method createQueueMethod;
    private static Method destroyQueueMethod;
    private static Method handleEventMethod;
    private static Method stopMessagePumperMethod;
    /**
     * Root cause of the last init failure, or null after a successful init.
     */
    private static Throwable initException;
 
    /**
     * Set only by initWebClientRendering and read by isWebserver; nothing here resets it.
     */
    private static boolean webserverInitialized = false;
    
    /**
     * Starts Equinox and loads the bridge methods. Runs only once until {@link #exit()} is called.
     */
    public synchronized static void init() {
        if (initialized) {
            return;
        }
        initException = null;
        try {
            // A set cs.webserver ends init with an IllegalStateException, which is recorded like
            // any other start failure.
            if (System.getProperty("cs.webserver") != null) {
                throw new IllegalStateException("Not supported by web client.");
            }
            configureAndStart();
            // Runs only when configureAndStart returned normally, since an exception there skips
            // it.
            prepareXamlLogFile();
        } catch (Throwable e) {
            initException = e;
            // Walks to the innermost cause, so wrappers such as InvocationTargetException from the
            // reflective calls are dropped. The self-reference check stops the loop on a cause
            // that points to itself.
            while (null != initException.getCause() && initException.getCause() != initException) {
                initException = initException.getCause();
            }
            WebUtil.simpleLog("Internal error, Exception while initializing", initException);
        } finally {
            initialized = true;
        }
    }
    
    /**
     * Stops Equinox if it was initialized.
     */
    public synchronized static void exit() {
        if (!initialized) {
            return;
        }
        // Cleared before stopping, so the next init call starts again; the Method fields keep
        // their old values.
        initialized = false;
        EquinoxStarter.stop();
    }

    public synchronized static void exitCluster() throws Exception {
        // Requires a completed init, because before that the field is null.
        exitClusterMethod.invoke(null);
    }

    public synchronized static void setUserMode(String mode) throws Exception {
    	// Usable only after init on an application server, where this Method is looked up.
    	setUserModeMethod.invoke(null, mode);
    }
    
    public synchronized static void setLicenseUsername(String username) throws Exception {
    	setLicenseUsernameMethod.invoke(null, username);
    }
    
    public static Throwable getInitException() {
        return initException;
    }

    //----------------------Begin JavaBridge API, forwarded to com.zentaria.bridge.Bridge. ---------------------
    public synchronized static String initSession(Object comConn, Method sendMessageMethod, Method closeMethod,
        Method setDaemonMethod, Method askForAnswerMethod, String version, String licenseString) throws Exception {
        // Passes the caller's connection object and callback Methods through unchanged, and casts
        // the bridge's result to String.
        return (String) initSessionMethod.invoke(null, comConn, sendMessageMethod, closeMethod, setDaemonMethod, askForAnswerMethod, version,
            licenseString);
    }

    private static void configureAndStart() throws Throwable {
        // Same guard as in init, which already holds the class lock and has checked the flag.
        if (initialized) {
            return;
        }
        String csRoot = System.getProperty("cs.root");
        if(csRoot == null)
            throw new RuntimeException("No ZENTARIA root found.");
        // Default shared configuration is <cs.root>/configuration/webserver. When cs.devplugins is
        // set, the generated directory replaces it.
        String sharedConfigArea = csRoot + "/configuration/webserver";

        // with development plugins, a generated config.ini is used instead
        boolean devplugins = System.getProperty("cs.devplugins") != null;
        if (devplugins) {
            sharedConfigArea = writeDevConfigIni();
        }
        // Each setProperty call keeps a value the target already has, so properties set before
        // startup win over the values chosen here.
        setProperty("osgi.frameworkParentClassloader", null, "app");
        // Services and application servers install from the server subdirectory of cs.root; other
        // modes install from cs.root itself.
        if(SystemUtil.isApplicationServer() || SystemUtil.isService())
            setProperty("osgi.install.area", null, csRoot + File.separator + "server");
        else
            setProperty("osgi.install.area", null, csRoot);
        
        setProperty("osgi.configuration.cascaded", null, "true");

        setProperty("osgi.sharedConfiguration.area", null, sharedConfigArea);
        setProperty("osgi.sharedConfiguration.area.readOnly", null, "true");

        // In a cluster, getPathAdd appends "_" plus the process suffix, which gives each process
        // its own configuration area and workspace.
        setProperty("osgi.configuration.area", "cs.configuration", SystemUtil.getSettingsDirName() + "/configuration/zentaria" + getPathAdd());
        setProperty("osgi.instance.area", "cs.data", SystemUtil.getSettingsDirName() + "/workspace/zentaria" + getPathAdd());
             
        // osgi.clean is taken from a non-empty cs.clean
        String cleanVal = null;
        // Example: with cs.clean unset or empty, cleanVal stays null and osgi.clean becomes
        // "true". With cs.clean=x, osgi.clean is copied as x.
        if(!"".equals(System.getProperty("cs.clean", "")))
            cleanVal = "cs.clean";
                
        setProperty("osgi.clean", cleanVal, "true");
            
        setProperty("osgi.checkConfiguration", null, "true");
        setProperty("osgi.noShutdown", "cs.noExit", "true");
        setProperty("osgi.arch", "cs.arch", "x86_64");
        if (SystemUtil.isCluster()) {
            // Cluster processes turn OSGi file locking off.
            setProperty("osgi.locking", null, "none");
        }
        // If cs.javasecurity is unset or "on", eclipse.security defaults to an empty string. Any
        // other value, for example "off", is copied into eclipse.security.
        if(SystemUtil.hasSecurityManager())
            setProperty("eclipse.security", "on".equals(System.getProperty("cs.javasecurity", "on")) ? null : "cs.javasecurity", "");

        setProperty("fl.system_root", null, "@os.home");
        // Every property above is set before the framework is started with the single argument
        // "server".
        EquinoxStarter.start(new String[] { "server" });
        // load the bridge class through Equinox
        bridgeClass = EquinoxStarter.loadEquinoxClass("com.zentaria.bridge",
                "com.zentaria.bridge.Bridge");
        runCommandMethod = null;
        // Each getMethod throws NoSuchMethodException if the bridge lacks that exact signature.
        // This ends init as a recorded failure and leaves the later fields unset.
        Method initMethod = bridgeClass.getMethod("init", new Class[] { boolean.class });
        initSessionMethod = bridgeClass.getMethod("initSession", new Class[] { Object.class, Method.class, Method.class,
                Method.class, Method.class, String.class, String.class });
        runCommandMethod = bridgeClass.getMethod("runCommand", new Class[] { String.class, String.class, boolean.class });
        storeInputAttachmentMethod = bridgeClass.getMethod("storeInputAttachment", 
                new Class[] { String.class, Integer.TYPE, String.class, byte[].class });
        runCommandWithAttachmentMethod = bridgeClass.getMethod("runCommandWithAttachment", 
                new Class[] { String.class, Integer.TYPE, boolean.class });
        removeInputObjectMethod = bridgeClass.getMethod("removeInputObject",
                new Class[] { String.class, Integer.TYPE });
        getAttachmentMethod = bridgeClass.getMethod("getAttachment", 
                new Class[] { String.class, Integer.TYPE, Integer.TYPE, Integer.TYPE, boolean.class });
        unblockAfterSendingAttachmentsMethod = bridgeClass.getMethod("unblockAfterSendingAttachments");
        answerHandledMethod = bridgeClass.getMethod("answerHandled", 
                new Class[] { String.class, Integer.TYPE, boolean.class });        
        isBlockedMethod = bridgeClass.getMethod("isBlocked");
        hasAnySessionsMethod = bridgeClass.getMethod("hasAnySessions");
        closeSessionMethod = bridgeClass.getMethod("closeSession", new Class[] { String.class, boolean.class });
        exitClusterMethod = bridgeClass.getMethod("exitCluster");
        exitServerMethod = bridgeClass.getMethod("exitServer", new Class[] { boolean.class, boolean.class });
        // Turns off the reflective access check for this Method before it is stored.
        if (!exitServerMethod.isAccessible()) {
            exitServerMethod.setAccessible(true);
        }
        onShutdownMethod = bridgeClass.getMethod("onShutdown", new Class[] { String.class });
        onDisconnectMethod = bridgeClass.getMethod("onDisconnect", new Class[] { String.class });
        
        isAliveMethod = bridgeClass.getMethod("isAlive", new Class[] { String.class });
        
        if(SystemUtil.isApplicationServer()) {
        	setUserModeMethod = bridgeClass.getMethod("setUserMode", new Class[] { String.class });
            setLicenseUsernameMethod = bridgeClass.getMethod("setLicenseUsername", new Class[] { String.class });
        }
        
        if (null != initMethod && null != runCommandMethod) {
            // The bridge's init(false) is called last, after every lookup has succeeded.
            initMethod.invoke(null, new Object[] { Boolean.FALSE });
        }
    }

    public static String getPathAdd()
    {
        // In cluster mode this also sets cs.uniqueworkspace to "on" as a side effect. The result
        // there is "_" followed by up to 11 digits.
        if (SystemUtil.isCluster()) {
            System.setProperty("cs.uniqueworkspace", "on");
            return "_" + getProcessSuffix();
        }
        return "";
    }
    private static String getProcessSuffix() {
        if (null == processSuffix) {
            SecureRandom random = new SecureRandom();
            // Prints 130 random bits in decimal and keeps the last 11 digits; Math.max keeps a
            // shorter number whole.
            processSuffix = new BigInteger(130, random).toString(10);
            processSuffix = processSuffix.substring(Math.max(processSuffix.length()-11, 0));
        }
        return processSuffix;
    }

    public static synchronized void initWebClientRendering() throws Exception {
        // The renderer class and its Methods are loaded only on the first call.
        if (rendererPortClass == null) {
            rendererPortClass = FrameworkAccess.loadClass("com.zentaria.renderer", "com.zentaria.renderer.client.WebRendererPort");
            loadRendererMethods();
        }
        // Only exitServer and closeSession are looked up here, so the other bridge Methods stay
        // null unless init ran. With cs.clientonly set, the bridge is not loaded at all.
        if(bridgeClass == null && System.getProperty("cs.clientonly") == null) {
            bridgeClass = FrameworkAccess.loadClass("com.zentaria.bridge", "com.zentaria.bridge.Bridge");
            exitServerMethod = bridgeClass.getMethod("exitServer", new Class[] { boolean.class, boolean.class });
            if (!exitServerMethod.isAccessible()) {
                exitServerMethod.setAccessible(true);
            }
            closeSessionMethod = bridgeClass.getMethod("closeSession", new Class[] { String.class, boolean.class });
        }
        webserverInitialized = true;
    }
    private static void loadRendererMethods() throws NoSuchMethodException {
        // Each lookup uses the exact parameter types that the forwarders below pass.
        setMessageSenderMethod = rendererPortClass.getMethod("setMessageSender", Method.class, Object.class);
        createQueueMethod = rendererPortClass.getMethod("createQueue", int.class);
        destroyQueueMethod = rendererPortClass.getMethod("destroyQueue", int.class);
        handleEventMethod = rendererPortClass.getMethod("handleEvent", int.class, byte[].class, int.class, int.class);
        stopMessagePumperMethod = rendererPortClass.getMethod("stopMessagePumper");
    }

    public static void startWebTest(String testName, String runTestArgs) throws Exception {
        // Makes sure the bridge class is loaded. startWebTest is looked up on every call rather
        // than cached.
        initWebClientRendering();
        bridgeClass
            .getMethod("startWebTest", new Class[] { String.class, String.class }).invoke(null,testName,runTestArgs);
    }

    /**
     * Set a system property.
     * Replaces "@process.id" in the property value with the process suffix.
     * 
     * @param targetProperty the target property.
     * @param sourceProperty only take the value from this system property if this has been set.
     * @param defaultVal default value.
     */
    public static void setProperty(final String targetProperty,
                                   final String sourceProperty, String defaultVal) {
        // The priority is: an existing target value, then the source property, then the default.
        // Example: with osgi.clean unset and cs.clean set to false, the result is "false". A null
        // default with no other value throws NullPointerException.
        final String newVal = System.getProperty(targetProperty,
                null != sourceProperty ? System.getProperty(sourceProperty,
                        defaultVal) : defaultVal).replaceAll("@process.id", getProcessSuffix());
        // The suffix holds only digits, so replaceAll inserts it literally. The result is written
        // back even when it equals the existing value.
        System.setProperty(targetProperty, newVal);
    }

    private static String writeDevConfigIni()
    {
        BufferedWriter writer = null;
        String dir=null;
        try {
            String cs_Root = SystemUtil.getCsRoot();
            // Properties-file form of the root: backslashes become slashes and colons are escaped,
            // so C:\cs becomes C\:/cs.
            String cs_Root_EscapedColon = cs_Root.replace("\\", "/").replace(":", "\\:");
            // This directory is returned and used as osgi.sharedConfiguration.area by
            // configureAndStart.
            dir = cs_Root + "/configuration/webserverdev/";
            new File(dir).mkdirs();
            
            // bundles in the plugins directory
            String plugins = "/plugins/";
            if(SystemUtil.isApplicationServer() || SystemUtil.isService())
                plugins = "/server/plugins/";
            File pluginsDir = new File(cs_Root, plugins);
            // File.list returns null when the plugins directory is missing. In that case no
            // org.eclipse.osgi bundle is found and the exception below is raised.
            String[] pluginList = pluginsDir.list(new PluginBundleFilter());
            // Passing true makes DevZentariaFilter accept widgets.swt bundles. The flag is static,
            // so it also changes every other instance.
            String[] devComListall = pluginsDir.list(new DevZentariaFilter(true));

            File configFile = new File(dir, "config.ini");
            FileOutputStream fileStream = new FileOutputStream(configFile);
            
            writer = new BufferedWriter(new OutputStreamWriter(fileStream));
            
            // The header fixes the product, default bundle start level 4 and framework start level
            // 6, then opens the osgi.bundles list.
            writer.append("eclipse.product=com.zentaria.util.product\n");
            writer.append("osgi.bundles.defaultStartLevel=4\n");
            writer.append("osgi.startLevel=6\n");
            writer.append("osgi.bundles=");
            
            String equinox_osgi = null;
            for (int i = 0; pluginList != null && i < pluginList.length; i++) {
                // The framework bundle is left out of osgi.bundles and kept for the osgi.framework
                // line.
                if (pluginList[i].startsWith("org.eclipse.osgi_")) {
                    equinox_osgi = pluginList[i];
                }else{
                    // Example for a file named org.eclipse.core.runtime_<version>:
                    // reference\:file\:C\:/cs/plugins/org.eclipse.core.runtime_<version>@start
                    // followed by a comma.
                    writer.append("reference\\:file\\:")
                    .append(cs_Root_EscapedColon).append(plugins)
                    .append(pluginList[i]).append(PluginBundleFilter.getStartLevelArgs(pluginList[i]))
                    .append(',');
                }
            }
            // Thrown inside the try, so the caller receives it wrapped in the "Failed to load
            // develop plugins" exception.
            if(equinox_osgi == null)
                throw new RuntimeException("Could not find org.eclipse.osgi bundle.");
            
            // Development projects are looked up in the parent directory of cs.root.
            String developRoot = new File(cs_Root).getParent();
            String developRoot_EscapedColon = developRoot.replace("\\", "/").replace(":", "\\:");
            String[] srcList = new String[]{ "java", "javacommon" };
            String projectName = null;
            for (int i = 0; i < devComListall.length; i++) {
                // Takes the text between "com.zentaria." and the first '_'. Example:
                // com.zentaria.model_1.0 gives "model".
                projectName = devComListall[i].substring("com.zentaria.".length(), devComListall[i].indexOf("_"));
                // These two bundle names map to project folders with different names.
                if(projectName.equals("widgets.swt"))
                    projectName = "widgetsswt";
                if(projectName.equals("widget.swt.swt"))
                    projectName = "widgetswt.swt";
                String srcFolder = null;
                // The first of java and javacommon that holds the project wins. Projects found in
                // neither are left out of the list.
                for(int j=0;j<srcList.length;j++){
                    if(isPluginDirectory(developRoot, srcList[j], projectName)){
                        srcFolder = srcList[j];
                        break;
                    }
                }
                
                // Example: project model found under java gives
                // reference\:file\:<parent>/java/model.
                if(srcFolder != null){
                    writer.append("reference\\:file\\:")
                    .append(developRoot_EscapedColon).append('/')
                    .append(srcFolder).append('/')
                    .append(projectName);
                    
                    if(i< devComListall.length-1){
                        writer.append(',');
                    }
                }
            }
            writer.append("\n");
            // osgi.framework points directly at the org.eclipse.osgi bundle found in the plugins
            // directory, without the reference prefix.
            writer.append("osgi.framework=").append("file\\:")
                  .append(cs_Root_EscapedColon).append(plugins)
                  .append(equinox_osgi)
                  .append("\n");
            // osgi.dev=bin is the Equinox development-mode setting that adds each project's bin
            // folder to its class path.
            writer.append("osgi.dev=bin\n");
            // Closing here lets write errors surface inside the try. The close in finally covers
            // the failure path and has no effect on an already closed writer.
            writer.close();
        } catch (Throwable e) {
            throw new RuntimeException("Failed to load develop plugins", e);
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
        return dir;
    }
    
    private static boolean isPluginDirectory(String developRoot, String srcfolder,
        String folder) {
        // True only if <developRoot>/<srcfolder>/<folder> exists and is a directory.
        return new File(developRoot, srcfolder + File.separator + folder).isDirectory();
    }
    
    private static class PluginBundleFilter implements FilenameFilter
    {
        /**
         * Entries act as exact bundle names because accept appends "_". So org.eclipse.emf does
         * not match org.eclipse.emf.ecore, which needs its own entry.
         */
        private final static String[] eclipseBundlePrefixes = { "org.eclipse.emf", 
            "org.eclipse.emf.ecore", "org.eclipse.emf.ecore.xmi",
            "org.eclipse.emf.common", "org.eclipse.emf.cdo", 
            "org.eclipse.emf.cdo.common", "org.eclipse.equinox.common",
            "org.eclipse.equinox.registry", "org.eclipse.equinox.supplement",
            "org.eclipse.equinox.app", "org.eclipse.net4j",
            "org.eclipse.net4j.util", "org.eclipse.net4j.tcp",
            "org.eclipse.osgi",
            "org.eclipse.osgi.services", "truezip-6",
            "org.eclipse.core.runtime", "org.eclipse.emf.edit",
            "org.eclipse.help","org.eclipse.jface","org.eclipse.ui.workbench",
            "org.eclipse.swt","org.eclipse.swt.win32.win32.x86_64",
            "org.eclipse.emf.ecore.change","org.eclipse.core.commands","org.eclipse.update.configurator",
            "org.eclipse.core.jobs","org.eclipse.equinox.preferences","org.eclipse.core.contenttype"
            };

        public PluginBundleFilter()
        {
        }

        public boolean accept(File pluginsDir, String name)
        {
            for (String prefix : eclipseBundlePrefixes) {
                // Example: org.eclipse.emf.ecore.xmi_<version> matches the entry
                // org.eclipse.emf.ecore.xmi plus "_".
                if (name.startsWith(prefix + "_")) {
                    return true;
                }
            }
            return false;
        }
        
        public static String getStartLevelArgs(String pluginName){
            // Returns the suffix for an osgi.bundles entry: "@start" at the default level, or
            // "@N\:start" for an explicit level N with the colon escaped. Any other bundle gets an
            // empty suffix.
            if(pluginName.startsWith("org.eclipse.core.runtime_")){
                return "@start";
            }else if(pluginName.startsWith("org.eclipse.equinox.common_")){
                return "@2\\:start";
            }else if(pluginName.startsWith("org.eclipse.equinox.ds_")){
                return "@1\\:start";
            }else if(pluginName.startsWith("org.eclipse.equinox.util_")){
                return "@3\\:start";
            }else if(pluginName.startsWith("org.eclipse.update.configurator_"))
                return "@3\\:start";
            else 
                return "";
        }
    }
    
    /**
     * Accepts com.zentaria bundles that are not excluded by name.
     */
    public static class DevZentariaFilter implements FilenameFilter
    {
        /**
         * Constant false, so the test-bundle check in accept never excludes anything.
         */
        final static private boolean excludeTests = false;
        /**
         * Each entry excludes the bundle named exactly com.zentaria.<entry> followed by "_".
         */
        final static private String[] excludedBundleNames = { "graphicsswing",
             "install", "installcommon", "modelguiswing", "modelguiswt", "widgets.swt", "webbridge","service", 
            };

        // when set, com.zentaria.widgets.swt bundles are accepted despite the exclusion list
        static private boolean includeWidgetsSwt = false;
            
        public DevZentariaFilter(boolean includeWidgetsSwt){
            DevZentariaFilter.includeWidgetsSwt = includeWidgetsSwt;
        }
        
        public boolean accept(File pluginsDir, String name)
        {
            if (name.startsWith("com.zentaria")) {
                // Checked before the exclusion list, so widgets.swt is accepted even though it is
                // listed there.
                if(includeWidgetsSwt && name.startsWith("com.zentaria.widgets.swt")){
                    return true;
                }
                if (excludeTests && name.startsWith("com.zentaria.test")) {
                    return false;
                }
                for (String exclude : excludedBundleNames) {
                    if (name.startsWith("com.zentaria." + exclude + "_")) {
                        return false;
                    }
                }
                return true;
            }
            return false;
        }
    }

    //if file is relative, make it absolute in the log file directory
    private static void prepareXamlLogFile()
    {
        // The file is resolved and deleted only when cs.xamllogfile is set.
        if (System.getProperty("cs.xamllogfile") != null) {
            
            File logFile = new File(System.getProperty("cs.xamllogfile"));
            if(!logFile.isAbsolute()){
                // Only the file name is kept, so a relative path such as logs/run.xaml becomes
                // <log directory>/run.xaml.
                logFile = new File(SystemUtil.getLogFileDirectory()+File.separator+logFile.getName());
            }
            // Any old log at that path is deleted, and the absolute path is written back into the
            // property.
            logFile.delete();
            System.setProperty("cs.xamllogfile",logFile.getAbsolutePath());
        }
    }

    
    public static Object[] runCommand(String sessionId, String classId, boolean assertOnError) throws Exception
    {
        // Arguments are boxed into an Object array, and the bridge result is cast to Object[].
        return (Object[]) runCommandMethod.invoke(null, new Object[] { sessionId, classId, assertOnError });
    }
    public static boolean storeInputAttachment(String sessionId, 
        int commObjectId, String attachmentId, byte[] data) throws Exception
    {
        // The bridge's Boolean result is unboxed into the return value.
        return (Boolean) storeInputAttachmentMethod.invoke(null, new Object[] { 
            sessionId, commObjectId, attachmentId, data });
    }
    public static Object[] runCommandWithAttachment(String sessionId, int commObjectId, boolean assertOnError) throws Exception
    {
        return (Object[]) runCommandWithAttachmentMethod.invoke(null, new Object[] { 
            sessionId, commObjectId, assertOnError });
    }
    public static void removeInputObject(String sessionId, 
        int commObjectId) throws Exception
    {
        removeInputObjectMethod.invoke(null, new Object[] { sessionId, commObjectId });
    }
    public static Object[] getAttachment(String sessionId, int attachmentServerId, 
        int client, int maxSize, boolean assertOnError) throws Exception
    {
        return (Object[]) getAttachmentMethod.invoke(null, new Object[] { 
                sessionId, attachmentServerId, client, maxSize, assertOnError });
    }
    public static void unblockAfterSendingAttachments() throws Exception
    {
        // Called with an empty argument array, matching the bridge's no-argument method.
        unblockAfterSendingAttachmentsMethod.invoke(null, new Object[] { });
    }
    public static void answerHandled(String sessionId, int commObjectId, boolean handled) throws Exception
    {
        answerHandledMethod.invoke(null, new Object[] { sessionId, commObjectId, handled });
    }
    public static boolean isBlocked() throws Exception
    {
        return (Boolean) isBlockedMethod.invoke(null);
    }
    public static void isAlive(String sessionId) throws Exception {
	// Whatever the bridge returns is discarded.
	isAliveMethod.invoke(null, new Object[] { sessionId });
    } 
    //----------------------END JavaBridge API. ---------------------
 
    //----------------------Begin server/internal API ---------------------
    private static Object getRendererInstance() throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
        // getInstance is looked up on every call and invoked statically; the renderer Methods run
        // on the returned instance.
        return rendererPortClass.getMethod("getInstance").invoke(null);
    }
    
    /**
     * Set a method and the "this" object for sending messages from the renderer.
     * @param sendMessage send message function.
     * @param port the "this" object for sending the message.
     * @throws Exception
     */
    public static void setWebClientSendMessage(Method sendMessage, Object port) throws Exception {
        // Requires an earlier initWebClientRendering, which fills setMessageSenderMethod.
        setMessageSenderMethod.invoke(getRendererInstance(), sendMessage, port);
    }

    public static void createWebClientQueue(final int queueID) throws Exception {
        createQueueMethod.invoke(getRendererInstance(), queueID);
    }

    public static void destroyWebClientQueue(final int queueID) throws Exception {
        destroyQueueMethod.invoke(getRendererInstance(), queueID);
    }

    public static void handleWebClientEvent(final int queueID, byte[] b, int position, int limit) throws Exception {
        handleEventMethod.invoke(getRendererInstance(), queueID, b, position, limit);
    }

    static void stopMessagePumper() throws Exception {
        // Does nothing until initWebClientRendering has loaded the renderer methods.
        if (null != stopMessagePumperMethod) {
            stopMessagePumperMethod.invoke(getRendererInstance());
        }
    }
    
    public static boolean hasAnySessions() throws Exception {
        // Returns false when the Method was never looked up, as on the initWebClientRendering
        // path.
        return null != hasAnySessionsMethod && (Boolean) hasAnySessionsMethod.invoke(null);
    }
    
    /**
     * Close a session in a background daemon thread.
     * @param sessionId
     * @throws Exception
     */
    public static void closeSession(final String sessionId) throws Exception {
        if (null != closeSessionMethod) {
            // The close runs on its own daemon thread, so the caller returns at once and the
            // thread does not keep the JVM alive. Failures are printed, not thrown.
            Thread closeThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Web.closeSessionMethod.invoke(null, sessionId, true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, "closethread");
            closeThread.setDaemon(true);
            closeThread.start();
        }
    }
    static void closeSessionNow(String sessionId) throws Exception {
        if (null != closeSessionMethod) {
            // Same bridge call as closeSession, but it runs on the caller's thread and exceptions
            // pass to the caller.
            closeSessionMethod.invoke(null, sessionId, true);
        }
    }
    public static boolean exitServer() throws Exception {
        if (null != exitServerMethod) {
            // Returns true once the bridge call is made, and false if exitServer was never looked
            // up.
            exitServerMethod.invoke(null, false, false);
            return true;
        }
        return false;
    }
    /**
     * Call the bridge's shutdown handling.
     * 
     * @param appTag the application tag.
     * @throws Exception
     */
    static void notifyShutdown(String appTag) throws Exception {
        if (null != onShutdownMethod) {
            // Does nothing unless onShutdown was looked up by init.
            onShutdownMethod.invoke(null, appTag);
        }
    }
    static void destroySession(String connID) throws Exception {
        if (null != onDisconnectMethod) {
            // Forwards to the bridge's onDisconnect, and does nothing unless init looked up that
            // Method.
            onDisconnectMethod.invoke(null, connID);
        }
    }
    public static boolean isWebserver() {
        return webserverInitialized;
    }
}
