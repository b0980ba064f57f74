package pelrevo.appgen;

import java.io.File;

public class Main {
  /**
   * Entry point of the ApiGen Tool.
   * 
   * @param args Input file, destination folder path and optional status file.
   */
  public static void main(String[] args) {
    // Chech the command line arguments count.
    if (args.length < 2) {
      // Print help message.
      System.out.println("Usage Modelgen <Source File> <Destination Folder> <Status File> ");
      return;
    }

    // Without a third argument, the status file is generated-files.xml inside the destination
    // folder.
    File status = args.length > 2 ? new File(args[2]) : new File(args[1], "generated-files.xml");

    // Create template generator.
    AppGen gen = new AppGen(
        new File(args[0]), // Source file
        new File(args[1]), // Destination folder path.
        status);

    // Start generating files.
    try {
      gen.execute();
    } catch (Exception exp) {
      // Failures are printed, not rethrown, so the process still exits normally.
      exp.printStackTrace();
    }
  }
}
