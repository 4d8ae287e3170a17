/*
 * Prepares the embedded Tomcat and OSGi setup behind the web client. It registers the bridge and
 * startup servlets, adds static-file contexts next to the /webbridge context, sets the framework's
 * properties, and writes the framework's config.ini. The bundle list in that file is built from
 * the plugins directory and, depending on cs.* system properties, from a selenium directory and
 * from source projects. The static name sets filter which jar files are listed. writeConfigFile
 * reads osgi.install.area and osgi.configuration.area as system properties, so they must be set
 * before it runs.
 */
package com.zentaria.webbridge;

import com.zentaria.systemutils.SystemUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.lang.management.ManagementFactory;
import java.util.HashSet;

import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.servlet.ServletContext;
import javax.servlet.ServletRegistration;

import org.apache.catalina.Engine;
import org.apache.catalina.Host;
import org.apache.catalina.Server;
import org.apache.catalina.Service;
import org.apache.catalina.core.StandardContext;
import org.apache.catalina.startup.ContextConfig;

public class WebClient {
    private static boolean consoleEnabled = false;
    /**
     * Jar file names, matched exactly, that are never written to the bundle list, whether they
     * come from a plugins directory or from a source project.
     */
    private static HashSet<String> excludedBundles = new HashSet<>();
    /**
     * With cs.clientonly set, these are the only com.zentaria bundles kept; bundles outside
     * com.zentaria are not affected by this list.
     */
    private static HashSet<String> clientBundles;

    static {
        excludedBundles.add("com.zentaria.install_1.0.0.jar");
        excludedBundles.add("com.zentaria.installcommon_1.0.0.jar");
        excludedBundles.add("com.zentaria.installerresources_1.0.0.jar");
        excludedBundles.add("com.zentaria.llexcel_1.0.0.jar");
        excludedBundles.add("com.zentaria.modelguiswing_1.0.0.jar");
        excludedBundles.add("com.zentaria.modelguiswt_1.0.0.jar");
        excludedBundles.add("com.zentaria.testinstall_1.0.0.jar");
        excludedBundles.add("com.zentaria.testinstallation_1.0.0.jar");
        excludedBundles.add("com.zentaria.testwebdeskop_1.0.0.jar");
        excludedBundles.add("com.zentaria.testwebwidgets_1.0.0.jar");
        clientBundles = new HashSet<>();
        clientBundles.add("com.zentaria.client_1.0.0.jar");
        clientBundles.add("com.zentaria.communication_1.0.0.jar");
        clientBundles.add("com.zentaria.gui_1.0.0.jar");
        clientBundles.add("com.zentaria.guiclient_1.0.0.jar");
        clientBundles.add("com.zentaria.guiswt.rwt_1.0.0.jar");
        clientBundles.add("com.zentaria.guiswt_1.0.0.jar");
        clientBundles.add("com.zentaria.logger_1.0.0.jar");
        clientBundles.add("com.zentaria.nativebasicutil_1.0.0.jar");
        clientBundles.add("com.zentaria.nativejni_1.0.0.jar");
        clientBundles.add("com.zentaria.nativeutil_1.0.0.jar");
        clientBundles.add("com.zentaria.resources_1.0.0.jar");
        clientBundles.add("com.zentaria.textrenderer_1.0.0.jar");
        clientBundles.add("com.zentaria.renderer_1.0.0.jar");
        clientBundles.add("com.zentaria.security_1.0.0.jar");
        clientBundles.add("com.zentaria.swtext_1.0.0.jar");
        clientBundles.add("com.zentaria.systemutils_1.0.0.jar");
        clientBundles.add("com.zentaria.util_1.0.0.jar");
        clientBundles.add("com.zentaria.webguiclient_1.0.0.jar");
        clientBundles.add("com.zentaria.widgets.swt_1.0.0.jar");
        clientBundles.add("com.zentaria.widgets_1.0.0.jar");
        clientBundles.add("com.zentaria.widgetsswt.rwt_1.0.0.jar");
    }

    public static void addWebClientBridgeServlet(ServletContext servletContext) {
        servletContext.getSessionCookieConfig().setName("JSESSIONID_" + System.getProperty("cs.port") + '_' + SystemUtil.getHostAdressExternal().replace(",", "_"));
        ServletRegistration.Dynamic servlet = servletContext.addServlet("webclientbridge", "org.eclipse.equinox.servletbridge.BridgeServlet");
        if (System.getProperty("cs.develop", "off").equals("on")) {
            servlet.setInitParameter("commandline", "-consolelog");
        }

        servlet.setInitParameter("enableFrameworkControls", "true");
        servlet.setInitParameter("equinoxLocation", System.getProperty("cs.root") + File.separator + "web");
        // Load order 1 starts the bridge servlet before the startup servlet registered below with
        // order 2.
        servlet.setLoadOnStartup(1);
        servlet.addMapping("/*", "*.jsp");
        servletContext.addServlet("startupservlet", "com.zentaria.webbridge.StartupServlet").setLoadOnStartup(2);
    }

    public static void addWebClientStaticContexts(ServletContext servletContext) {
        try {
            // Looks up the running Tomcat Server through the platform MBean server under the name
            // Catalina:type=Server. Any JMX lookup failure is turned into a RuntimeException by
            // the catch blocks below.
            Server server = (Server)ManagementFactory.getPlatformMBeanServer().getAttribute(new ObjectName("Catalina", "type", "Server"), "managedResource");
            for (Service service : server.findServices()) {
                if ("Catalina".equals(service.getName())) {
                    Engine engine = service.getContainer();
                    // Static contexts go on the engine's default host, beside the existing
                    // /webbridge context. Their default web.xml is copied from that context.
                    Host host = (Host)engine.findChild(engine.getDefaultHost());
                    StandardContext webbridgeContext = (StandardContext)host.findChild("/webbridge");
                    // Creates one context per type, e.g. "css" serves cs.root/web/css at
                    // /webbridge/css.
                    for (final String filetype : new String[]{"html", "js", "ext", "css"}) {
                        final StandardContext context = new StandardContext();
                        context.setDocBase(SystemUtil.getCsRoot() + File.separator + "web" + File.separator + filetype);
                        context.setPath("/webbridge/" + filetype);
                        context.setReloadable(false);
                        context.setDefaultWebXml(webbridgeContext.getDefaultWebXml());
                        // After the normal configuration has run, *.jsp and *.jspx are remapped to
                        // the default servlet. Files with those extensions in these folders are
                        // then served as plain files rather than run as JSP.
                        context.addLifecycleListener(new ContextConfig() {
                            @Override
                            protected synchronized void configureStart() {
                                super.configureStart();
                                context.addServletMappingDecoded("*.jsp", "default");
                                context.addServletMappingDecoded("*.jspx", "default");
                            }
                        });
                        host.addChild(context);
                    }

                    // The application docs context uses a plain ContextConfig, so it keeps the
                    // default JSP mapping.
                    StandardContext javadocContext = new StandardContext();
                    javadocContext.setDocBase(SystemUtil.getAppDocsPath());
                    javadocContext.setPath("/webbridge/" + SystemUtil.getAppDocsURLPath());
                    javadocContext.setReloadable(false);
                    javadocContext.setDefaultWebXml(webbridgeContext.getDefaultWebXml());
                    javadocContext.addLifecycleListener(new ContextConfig());
                    host.addChild(javadocContext);
                }
            }

        } catch (MalformedObjectNameException e) {
            throw new RuntimeException("Couldn't add static contexts", e);
        } catch (AttributeNotFoundException e) {
            throw new RuntimeException("Couldn't add static contexts", e);
        } catch (InstanceNotFoundException e) {
            throw new RuntimeException("Couldn't add static contexts", e);
        } catch (MBeanException e) {
            throw new RuntimeException("Couldn't add static contexts", e);
        } catch (ReflectionException e) {
            throw new RuntimeException("Couldn't add static contexts", e);
        }
    }

    public static void setSystemProperties() {
        // Framework install area: cs.root/web. If cs.root is unset the string starts with "null".
        String root = System.getProperty("cs.root") + File.separator + "web";
        System.setProperty("cs.widgetproxy", "rwt");
        System.setProperty("cs.singleprocess", "on");
        Web.setProperty("osgi.frameworkParentClassloader", null, "app");
        Web.setProperty("osgi.install.area", null, root);
        // Each Web.setProperty call takes the OSGi key, a cs.* property name or null, and a value.
        // The configuration and instance areas sit under the settings directory with
        // Web.getPathAdd() appended.
        Web.setProperty("osgi.configuration.area", "cs.configuration", SystemUtil.getSettingsDirName() + "/configuration/webserver" + Web.getPathAdd());
        Web.setProperty("osgi.instance.area", "cs.data", SystemUtil.getSettingsDirName() + "/workspace/webserver" + Web.getPathAdd());
        // The cs.* name is passed only when cs.clean is set and non-empty; otherwise null is
        // passed.
        Web.setProperty("osgi.clean",
                "".equals(System.getProperty("cs.clean", "")) ? null : "cs.clean", "true");
        Web.setProperty("osgi.checkConfiguration", null, "true");
        Web.setProperty("osgi.arch", "cs.arch", "x86_64");

        if (SystemUtil.isCluster()) {
            Web.setProperty("osgi.locking", null, "none");
        }

        if (SystemUtil.hasSecurityManager()) {
            Web.setProperty("eclipse.security",
                    "on".equals(System.getProperty("cs.javasecurity", "on")) ? null : "cs.javasecurity", "");
        }

        Web.setProperty("fl.system_root", null, "@os.home");
    }

    public static void writeConfigFile() throws IOException {
        String pluginsDirPath = System.getProperty("osgi.install.area") + File.separator + "plugins";
        File pluginsDir = new File(pluginsDirPath);
        // Fails at once if there is no plugins directory, because the bundle list and the
        // framework path both come from it.
        if (!pluginsDir.exists())
            throw new RuntimeException("Cannot start a web server since the " + pluginsDirPath + " directory does not exist.");

        boolean develop = System.getProperty("cs.devplugins") != null;
        File configDir = new File(System.getProperty("osgi.configuration.area"));
        // The configuration directory is created if it is missing; config.ini is then created or
        // overwritten there.
        configDir.mkdirs();

        String configPath = configDir.getAbsolutePath() + File.separator + "config.ini";
        File config = new File(configPath);
        FileOutputStream fos = new FileOutputStream(config);
        BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(fos));
        bw.append("osgi.bundles=");
        // An optional cs.webstyle bundle comes first in osgi.bundles, followed by selenium bundles
        // when cs.webtest is set, then the plugins.
        writeWebStyleReference(bw);

        if (System.getProperty("cs.webtest") != null) {
            File seleniumDir = new File(System.getProperty("osgi.install.area") + File.separator + "selenium");
            // lastPlugin=true makes every selenium entry end in a comma, because the plugins list
            // follows on the same line.
            writeBundleReferences(bw, seleniumDir, develop, true);
        }

        // Returns the path of the org.eclipse.osgi_ jar found in the plugins directory, or "" if
        // there is none. It is written to osgi.framework below.
        String frameworkPath = writeBundleReferences(bw, pluginsDir, develop, false);
        if (develop) {
            // The leading newline ends the osgi.bundles line. Only in develop mode is osgi.dev
            // also set for the running JVM.
            bw.append("\nosgi.dev=bin\n");
            System.setProperty("osgi.dev", "bin");
        }

        bw.append("\nequinox.use.ds=true\n");
        bw.append("osgi.bundles.defaultStartLevel=4\n");
        bw.append("osgi.framework=file\\:" + frameworkPath + "\n");
        bw.append("osgi.framework.extensions=\n");
        // With the console on, the built-in console is disabled and a console is opened on port
        // 1234. The gogo and equinox console bundles are then given @start in
        // writeBundleReferences.
        if (consoleEnabled) {
            bw.append("osgi.console.enable.builtin=false\n");
            bw.append("osgi.console=1234\n");
        }

        bw.close();
    }

    /**
     * Appends one "reference:file:" entry per usable jar in dir and returns the path of the
     * org.eclipse.osgi_ jar. Checks run in order: exact exclusion, develop skip, client-only
     * filter, then start level. Commas follow each entry except the last in the directory, unless
     * develop or lastPlugin asks for one. In develop mode, entries for source projects are
     * appended after the jars.
     */
    private static String writeBundleReferences(BufferedWriter bw, File dir, boolean develop, boolean lastPlugin)
            throws IOException {
        String frameworkPath = "";
        File[] plugins = dir.listFiles();

        for (int i = 0; i < plugins.length; ++i) {
            String bundle = plugins[i].getName();
            // Default start level 4 without auto-start. Bundles matched below get no level, or an
            // explicit level with :start.
            String startLevel = "@4";

            if (excludedBundles.contains(bundle))
                continue;

            // In develop mode, com.zentaria bundles are skipped here and added afterwards from their
            // source projects.
            if (develop && bundle.startsWith("com.zentaria."))
                continue;

            // The prefix test has no trailing dot, so every com.zentaria* jar missing from
            // clientBundles is dropped when cs.clientonly is set.
            if (System.getProperty("cs.clientonly") != null && bundle.startsWith("com.zentaria")
                    && !clientBundles.contains(bundle))
                continue;

            if (bundle.startsWith("org.eclipse.equinox.servletbridge.extensionbundle")) {
                startLevel = "";
            } else if (consoleEnabled && (bundle.startsWith("org.apache.felix.gogo")
                    || bundle.startsWith("org.eclipse.equinox.console"))) {
                startLevel = "@start";
            } else if (bundle.startsWith("org.eclipse.osgi.services")) {
                startLevel = "@1\\:start";
            } else if (bundle.startsWith("org.eclipse.equinox.common") || bundle.startsWith("org.eclipse.equinox.ds")
                    || bundle.startsWith("org.eclipse.equinox.http.servletbridge")) {
                startLevel = "@2\\:start";
            } else if (bundle.startsWith("org.eclipse.equinox.http.registry")
                    || bundle.startsWith("org.eclipse.rap.rwt.osgi")) {
                startLevel = "@4\\:start";
            } else if (bundle.startsWith("org.eclipse.osgi_")) {
                // The framework jar is not listed as a bundle; its path is kept for osgi.framework
                // instead.
                frameworkPath = plugins[i].getAbsolutePath().replace("\\", "/").replace(":", "\\:");
                continue;
            }

            bw.append("reference\\:file\\:");
            // Backslashes become '/' and ':' is escaped for the properties format.
            // "C:\cs\web\plugins\a.jar" is written as "C\:/cs/web/plugins/a.jar".
            bw.append(plugins[i].getAbsolutePath().replace("\\", "/").replace(":", "\\:"));
            bw.append(startLevel);
            if (i < plugins.length - 1 || develop || lastPlugin)
                bw.append(",");
        }

        if (develop) {
            // The source root is three levels above dir. For /src/x/web/plugins it is /src.
            String sourceRoot = dir.getParentFile().getParentFile().getParent();
            String[] devPlugins = dir.list(new Web.DevZentariaFilter(true));

            for (int j = 0; j < devPlugins.length; ++j) {
                File devBundle = new File(devPlugins[j]);
                if (excludedBundles.contains(devBundle.getName()))
                    continue;

                String reference = devBundleReference(devPlugins[j], dir.getAbsolutePath(), sourceRoot);
                if (reference != null) {
                    bw.append(reference);
                    // A null reference writes nothing. A comma follows each entry except the last,
                    // unless lastPlugin is true.
                    if (j < devPlugins.length - 1 || lastPlugin)
                        bw.append(',');
                }
            }
        }

        return frameworkPath;
    }

    /**
     * The bundle is added only when cs.webstyle names a path that exists. Its trailing comma is
     * correct because the other bundle entries always follow.
     */
    private static void writeWebStyleReference(BufferedWriter bw) throws IOException {
        if (System.getProperty("cs.webstyle") != null) {
            File webstyle = new File(System.getProperty("cs.webstyle"));
            if (webstyle.exists()) {
                bw.append("reference\\:file\\:");
                bw.append(webstyle.getAbsolutePath().replace("\\", "/").replace(":", "\\:"));
                bw.append(",");
            }
        }
    }

    /**
     * Builds the reference for one com.zentaria bundle name. It points to a checked-out project
     * when one exists, otherwise to the exported jar in devBinDir. It returns null for bundles
     * that are filtered out.
     */
    private static String devBundleReference(String pluginName, String devBinDir, String sourceRoot) {
        // Test bundles, other than com.zentaria.testcore, and xfilesweb are left out unless
        // cs.webtest is set.
        if (!isWebTest() && (pluginName.startsWith("com.zentaria.test") && !pluginName.startsWith("com.zentaria.testcore")
                || pluginName.startsWith("com.zentaria.xfilesweb")))
            return null;

        StringBuffer result = new StringBuffer();
        String configuration = "java";
        // These bundles are looked up under "javaweb" instead of "java". Their source root may be
        // replaced by cs.raproot.
        if (pluginName.startsWith("com.zentaria.widgetsswt.rwt") || pluginName.startsWith("com.zentaria.guiswt.rwt")
                || pluginName.startsWith("com.zentaria.selenium") || pluginName.startsWith("com.zentaria.webguiclient")
                || pluginName.startsWith("com.zentaria.xfilesweb")) {
            configuration = "javaweb";
            sourceRoot = System.getProperty("cs.raproot", sourceRoot);
        }

        // Takes the text between "com.zentaria." and the first '_', e.g. "com.zentaria.util_1.0.0.jar"
        // becomes "util". Throws if the name has no '_'.
        String projectName = pluginName.substring("com.zentaria.".length(), pluginName.indexOf("_"));
        if (projectName.equals("widgets.swt"))
            projectName = "widgetsswt";

        File devFile = new File(sourceRoot + File.separator + configuration + File.separator + projectName);
        File component = new File(sourceRoot + File.separator + "javacommon" + File.separator + projectName);
        // Only for the "java" configuration, a missing project falls back to
        // sourceRoot/javacommon/<project> when that folder exists.
        if (!devFile.exists() && configuration.equals("java") && component.exists()) {
            devFile = component;
            configuration = "javacommon";
        }

        if (devFile.exists()) {
            sourceRoot = sourceRoot.replace("\\", "/").replace(":", "\\:");
            result.append("reference\\:file\\:");
            // E.g. util found under /src/java gives "reference\:file\:/src/java/util", a directory
            // reference rather than a jar.
            result.append(sourceRoot).append("/" + configuration + "/").append(projectName);
        } else {
            System.out.println("Could not find checked out project: " + devFile.getAbsolutePath() + ".");
            System.out.println("Using the exported plugin instead: " + devBinDir + File.separator + pluginName + ".");
            result.append("reference\\:file\\:");
            result.append(devBinDir.replace("\\", "/").replace(":", "\\:"));
            result.append("/" + pluginName);
        }

        return result.toString();
    }

    private static boolean isWebTest() {
        return System.getProperty("cs.webtest") != null;
    }
}
