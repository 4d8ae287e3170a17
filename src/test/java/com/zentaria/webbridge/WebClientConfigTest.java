/*
 * Checks the config.ini that WebClient.writeConfigFile writes, with an install area of empty jar
 * files in a temporary directory. Each test sets system properties and calls the writer. bundles()
 * then reads the file back, asserts the expected lines and returns the osgi.bundles entries.
 */
package com.zentaria.webbridge;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The bundle rules of the config.ini that WebClient.writeConfigFile writes for the servlet bridge. */
class WebClientConfigTest {
    @TempDir
    Path dir;
    private String plugins;

    @BeforeEach
    void install() throws Exception {
        // Empty files are enough because only their names end up in the list; com.zentaria.install
        // is present so each test shows it is left out.
        Path pluginsDir = Files.createDirectories(dir.resolve("zentaria/web/plugins"));
        for (String bundle : new String[] { "org.eclipse.osgi_3.20.0.jar", "org.eclipse.equinox.common_3.19.jar",
                "com.zentaria.bridge_1.0.0.jar", "com.zentaria.guiclient_1.0.0.jar", "com.zentaria.install_1.0.0.jar",
                "com.zentaria.util_1.0.0.jar" }) {
            Files.createFile(pluginsDir.resolve(bundle));
        }
        plugins = pluginsDir.toString();
        System.setProperty("osgi.install.area", dir.resolve("zentaria/web").toString());
        System.setProperty("osgi.configuration.area", dir.resolve("configuration").toString());
        // System properties are JVM-wide, so both mode switches are cleared before each test to
        // start from the default.
        System.clearProperty("cs.clientonly");
        System.clearProperty("cs.devplugins");
    }

    private Set<String> bundles(String... expectedLines) throws Exception {
        String config = Files.readString(dir.resolve("configuration/config.ini"));
        for (String line : expectedLines) {
            assertEquals(true, config.contains(line + "\n"), config);
        }
        // 13 is the length of "osgi.bundles="; the value is split on commas and sorted into a set,
        // so the writer's order does not matter.
        String list = config.lines().filter(l -> l.startsWith("osgi.bundles=")).findFirst().get().substring(13);
        return Arrays.stream(list.split(",")).filter(s -> !s.isEmpty()).collect(Collectors.toCollection(TreeSet::new));
    }

    private String reference(String path) {
        // Colons are escaped with a backslash, as in a properties file.
        return "reference\\:file\\:" + path;
    }

    @Test
    void listsTheBundlesWithStartLevelsAndTheFrameworkApart() throws Exception {
        WebClient.writeConfigFile();
        // equinox.common is started at level 2, the other Zentaria bundles get level 4 without
        // start, and the framework jar appears only in osgi.framework.
        assertEquals(new TreeSet<>(Set.of(reference(plugins + "/org.eclipse.equinox.common_3.19.jar@2\\:start"),
                reference(plugins + "/com.zentaria.bridge_1.0.0.jar@4"), reference(plugins + "/com.zentaria.guiclient_1.0.0.jar@4"),
                reference(plugins + "/com.zentaria.util_1.0.0.jar@4"))),
                bundles("osgi.framework=file\\:" + plugins + "/org.eclipse.osgi_3.20.0.jar", "osgi.bundles.defaultStartLevel=4"));
    }

    @Test
    void clientOnlyKeepsOnlyTheClientBundles() throws Exception {
        System.setProperty("cs.clientonly", "on");
        WebClient.writeConfigFile();
        // Client-only mode drops com.zentaria.bridge.
        assertEquals(new TreeSet<>(Set.of(reference(plugins + "/org.eclipse.equinox.common_3.19.jar@2\\:start"),
                reference(plugins + "/com.zentaria.guiclient_1.0.0.jar@4"), reference(plugins + "/com.zentaria.util_1.0.0.jar@4"))),
                bundles());
    }

    @Test
    void developmentPluginsReferToTheirProjectsOrElseTheExportedBundle() throws Exception {
        System.setProperty("cs.devplugins", "on");
        // The project folders sit two levels above the install area. Bridge and util have one and
        // are referenced as folders without a start level. Guiclient has none, so it falls back to
        // its jar, joined with the platform separator.
        Files.createDirectories(dir.resolve("java/bridge"));
        Files.createDirectories(dir.resolve("javacommon/util"));
        WebClient.writeConfigFile();
        assertEquals(new TreeSet<>(Set.of(reference(plugins + "/org.eclipse.equinox.common_3.19.jar@2\\:start"),
                reference(dir + "/java/bridge"), reference(dir + "/javacommon/util"),
                reference(plugins + File.separator + "com.zentaria.guiclient_1.0.0.jar"))), bundles("osgi.dev=bin"));
    }

    @Test
    void takesOsgiCleanFromCsClean() {
        System.setProperty("cs.clean", "false");
        System.clearProperty("osgi.clean");
        WebClient.setSystemProperties();
        assertEquals("false", System.getProperty("osgi.clean"));
    }
}
