/*
 * Parses command-line options into fields, loads the configuration file, and fills each value
 * still unset from it; gen mode selects the keys prefixed "MySQL", otherwise "Fatworm". Arguments
 * are parsed before Config.load because --conf chooses which file is read, and a driver, suit,
 * team or sub-directory given on the command line overrides the configured one. run then hands
 * connection settings, paths, modes and case filters to a TestRunner and starts it. Help and
 * unrecognized arguments end the process from inside the constructor.
 */
package org.meldalia.fatworm.test;

import java.io.IOException;
import java.util.HashSet;

/**
 * Command line entry of the test framework: reads the options and the
 * configuration file, then hands everything to a {@link TestRunner}.
 */

public class TestTool {

    private final String VERSION = "0.5.1";

    /**
     * Built when the object is created, so it embeds VERSION; printed by -h or --help.
     */
    private final String HELP_CONTENT = 
        "Fatworm Test Framework " + VERSION + "\n\n"
        + "Usage: java -cp [THIS_JAR] org.meldalia.fatworm.test.TestTool [options]\n\n"
        + "The options are:\n"
        + "  -h, --help          Show this help message\n"
        + "  --conf              Load specified configuration file instead of test.conf\n"
        + "  -g, --gen-mode      Call MySQL to generate answer when true\n"
        + "  -d, --driver        Specify driver class name in arguments\n"
        + "  -ts, --testsuit     Specify testsuit in arguments\n"
        + "  -tm, --teamname     Specify team name, default MySQL or Fatworm\n"
        + "  --cases             Control the testcases in the testsuit, split the cases with COMMA(,), \n"
        + "                      and disabled cases are prepended with EXCALMATORY MARK(!)\n";

    /**
     * Default configuration path, relative to the working directory; replaced by --conf before
     * loading.
     */
    private String confFile = "test.conf";

    // console arguments
    private String teamName;
    // database connection
    private String url;
    private String user;
    private String password;
    private String driver;

    // runtime parameter
    private String testSuit;
    private String testDir;
    private String answerDir;
    private String outputDir;
    private String outputSubDir;
    /**
     * Filled only by --cases; when a set stays empty, run passes nothing from it to the runner.
     */
    private HashSet<String> disabledCases = new HashSet<String>();
    private HashSet<String> enabledCases = new HashSet<String>();

    private boolean genMode = false;
    private boolean reportMode = true;

    /*
     * Main
     */

    public static void main(String[] args) throws FatTestException {
        new TestTool(args).run();
    }

    public TestTool(String[] args) {
        if (args.length > 0)
            parseArgs(args);
        try {
            // A load failure ends the process with status 1 rather than continuing without
            // settings.
            Config.load(confFile);
        } catch (IOException e) {
            System.err.println("error loading configuration in " + confFile);
            System.exit(1);
        }
        testDir = Config.get("directory.testcase");
        answerDir = Config.get("directory.answer");
        outputDir = Config.get("directory.output");
        // Gen mode reads the MySQL connection keys, otherwise the Fatworm ones, e.g. "Fatworm.Url"
        // and "Fatworm.User".
        String configureName = genMode ? "MySQL" : "Fatworm";

        // connection settings of the selected database
        url = Config.get(configureName + ".Url");
        user = Config.get(configureName + ".User");
        password = Config.get(configureName + ".Password");
        // A driver given with -d or --driver wins over the configured class.
        if (driver == null)
            driver = Config.get(configureName + ".DriverClass");

        // With no -tm the team name is the configuration name, so without -g, -tm or --outSubDir,
        // and with suit "basic" and directory.output "out", output goes to "out/Fatworm/basic".
        if (teamName == null) teamName = configureName;
        if (testSuit == null)
            // reads test suit from config
            testSuit = Config.get("testSuit");
        // The sub-directory is the one given with --outSubDir, else the team name.
        if (outputSubDir == null) outputSubDir = teamName;

        // we always put the test suit name as last part of the path
        testDir = testDir + "/" + testSuit;
        answerDir = answerDir + "/" + testSuit;
        outputDir = outputDir + "/" + outputSubDir + "/" + testSuit;

        System.out.println("--- Fatworm Test Framework ---");
        System.out.println("test suit: " + testSuit);
        System.out.println("team name: " + teamName);
        System.out.println("reporting: " + reportMode);
        System.out.print("enabled cases: ");
        for (String s : enabledCases)
            System.out.print(s + " ");
        System.out.println();
        System.out.print("disabled cases: ");
        for (String s : disabledCases)
            System.out.print(s + " ");
        System.out.println();
        System.out.println("url : " + url);
        System.out.println("user : " + user);
        // Masks the password; an unset one prints as "null".
        System.out.println("password : " + (password == null ? null : "******"));
        System.out.println();
    }

    /**
     * Each call replaces any earlier --cases lists. Entries starting with '!' go, without the mark
     * and trimmed, to disabledCases; the rest go as written to enabledCases, e.g. "a,!b" gives
     * enabled {a} and disabled {b}.
     */
    private void parseCaseOptions(String options) {
        disabledCases.clear();
        enabledCases.clear();
        for (String s : options.split(",")) {
            if (s.startsWith("!")) {
                disabledCases.add(s.substring(1).trim());
            } else {
                enabledCases.add(s);
            }
        }
    }

    /**
     * Options are read left to right, so a repeated option keeps its last value; -h exits with
     * status 0 at once, ignoring later arguments, and anything unrecognized exits with status 1.
     */
    private void parseArgs(String[] args) {
        for (int i = 0; i < args.length; i++)
            if ("-h".equals(args[i]) || "--help".equals(args[i])) {
                System.out.println(HELP_CONTENT);
                System.exit(0);
            } else if ("-g".equals(args[i]) || "--gen-mode".equals(args[i])) {
                genMode = true;
            } else if ("-nr".equals(args[i]) || "--no-report".equals(args[i])) {
                reportMode = false;
            } else if ("-d".equals(args[i]) || "--driver".equals(args[i])) {
                // Options taking a value advance i, so the value is consumed here and never tested
                // as an option itself.
                driver = args[++i];
            } else if ("-ts".equals(args[i]) || "--testsuit".equals(args[i])) {
                testSuit = args[++i];
            } else if ("-tm".equals(args[i]) || "--teamname".equals(args[i])) {
                teamName = args[++i];
            } else if ("--cases".equals(args[i])) {
                parseCaseOptions(args[++i]);
            } else if ("--conf".equals(args[i])) {
                confFile = args[++i];
            } else if ("--outSubDir".equals(args[i])) {
                outputSubDir = args[++i];
            } else {
                System.err.println("Unrecognized argument " + args[i]);
                System.exit(1);
            }
    }

    /*
     * runner
     */

    public void run() throws FatTestException {
        // The runner gets all settings and its driver before run starts it; setCases is called
        // only for a non-empty list, and each disabled name is passed separately.
        TestRunner runner = new TestRunner();
        runner.setConnection(url, user, password);
        runner.setPath(testDir, outputDir, answerDir);
        runner.setGenMode(genMode);
        runner.setReportMode(reportMode);
        runner.setTeam(teamName);
        runner.loadDriver(driver);
        if (enabledCases.size() > 0) {
            runner.setCases(enabledCases);
        }
        if (disabledCases.size() > 0) {
            for (String cs : disabledCases) {
                runner.disableCase(cs);
            }
        }
        runner.run();
    }
}
