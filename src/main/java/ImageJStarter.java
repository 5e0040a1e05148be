import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

public class ImageJStarter {

  private static Process ps;
	
	public static void main(String[] args) {
		

    String BASEDIR = getBaseDir()+"/";

    String CLASSPATH = BASEDIR+
        "ij.jar" + File.pathSeparator+
        BASEDIR+"plugins"+ File.pathSeparator;
        
    
    System.out.println("BASEDIR:"+BASEDIR);    
    System.out.println("CLASSPATH:"+CLASSPATH);
    

    try {
      // iterate over jar files in lib directory
      File dir = new File(BASEDIR+"/lib");
      List files = getFileListing(dir);
      Iterator filesIter = files.iterator();
      while ( filesIter.hasNext() ) {
        Object next = filesIter.next();
        System.out.println("add: "+next);
        // Each entry ends with a separator, so appending further entries needs no check.
        CLASSPATH += next + File.pathSeparator;
      }

      System.out.println("CLASSPATH:"+CLASSPATH);
      
      System.out.println("java -cp "+CLASSPATH+" ij.ImageJ");
  
      // load memory limit
      Properties properties = new Properties();
      try (FileInputStream in = new FileInputStream(BASEDIR+"starter.properties")) {
        properties.load(in);
      }
      catch(IOException e) {
        e.printStackTrace();
      }
      // When starter.properties is missing or unreadable, the default heap limit applies.
      String memory = properties.getProperty("memory", "-Xmx512m");
  
      // run ImageJ
      String[] arguments = new String[] {"java", memory, "-cp", CLASSPATH, "ij.ImageJ"};
      // exec java child process
      // redirect output to console
      ps = Runtime.getRuntime().exec(arguments, null, new File(BASEDIR));
      
      // java output
      new Thread() {
        public void run() {
            try {
                PrintWriter out = new PrintWriter(System.out);
                // Draining the child's output keeps it from blocking once the pipe buffer fills;
                // these non-daemon threads keep the launcher alive until the streams close.
                BufferedReader in = new BufferedReader(new InputStreamReader(ps.getInputStream()));
                String text;
                // read input until stream is closed
                while ((text=in.readLine()) != null) {
                  out.println(text);
                  out.flush();
                }
            } catch (IOException e) {
            }
        }
      }.start();

      // java error output
      new Thread() {
        public void run() {
            try {
                PrintWriter err = new PrintWriter(System.err);
                // Stderr is drained separately for the same reason, so a child writing only errors
                // cannot stall.
                BufferedReader errin = new BufferedReader(new InputStreamReader(ps.getErrorStream()));
                String text;
                // read input until stream is closed
                while ((text=errin.readLine()) != null) {
                  err.println(text);
                  err.flush();
                }
            } catch (IOException e) {
            }
        }
      }.start();
    
    } catch (Exception e) {
      e.printStackTrace();
    }		
		
	}
  
  
  public static List getFileListing(File aStartingDir) throws FileNotFoundException {
    List result = new ArrayList();

    File[] filesAndDirs = aStartingDir.listFiles();
    // A missing or unreadable lib folder, or a broken link in it, adds no jars.
    if (filesAndDirs == null) return result;
    File file = null;
    // Every entry that is not a regular file is recursed into as a directory, so jars at any depth
    // under lib are collected.
    for (int i=0; i<filesAndDirs.length; i++) {
      file = filesAndDirs[i];
      
      if ( file.isFile() ) {
        if ( file.getName().toLowerCase().endsWith(".jar") ) 
          result.add(file);
      }
      if ( !file.isFile() ) {
        List deeperList = getFileListing(file);
        result.addAll(deeperList);
      }
    }
    // Entries are ordered by File's path comparison, so classpath order does not depend on
    // listFiles order.
    Collections.sort(result);
    return result;
  }
  
  
  /**
   * Returns the directory containing the code source of this class.
   * @return the path to the base directory
   */
  public static String getBaseDir() {
    
    String l_baseDir = null ;
    
    CodeSource source = ImageJStarter.class.getProtectionDomain().getCodeSource();
  	
    String url = source.getLocation().getPath();
		
    // decode URL name (prevent %20 in name) 
    // a plus in the path stays a plus
    url = java.net.URLDecoder.decode(url.replace("+", "%2B"));
    
    // For a jar this is its containing directory.
    l_baseDir = (new File(url)).getParent();
    
    return l_baseDir;
  }
	
}
