/*
 * Holds a history tree root and a managed-locations object as one serializable snapshot, and saves
 * or loads it with Java object serialization to a fixed file in the database folder under the work
 * directory. save writes a temporary file and then moves it over the target, load returns null
 * when no file is there, and both rethrow I/O failures unchecked. exists checks only that the file
 * is present. Both fields start null, so an instance saved before the setters are called is stored
 * with nothing set.
 */
package com.cydevia.subterra.persistence.document.internal;

import com.cydevia.core.util.MeasureTime;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LHCPersistentData implements Serializable {
  private static final long serialVersionUID = -3549392990018283661L;
  
  @NotNull
  private static final Logger log = Logger.getLogger(LHCPersistentData.class);
  
  @NotNull
  private static final String FILE_NAME = "lhc.ser";
  
  private LHCNode root;
  private LHCManagedLocations managedLocs;
  
  @Nullable
  public LHCNode getHistoryRoot() {
    return root;
  }
  
  public void setHistoryRoot(@NotNull LHCNode root) {
    this.root = root;
  }
  
  @Nullable
  public LHCManagedLocations getManagedLocs() {
    return managedLocs;
  }
  public void setManagedLocs(@NotNull LHCManagedLocations managedLocs) {
    this.managedLocs = managedLocs;
  }
  
  @NotNull
  private static File getWorkDir() {
    // The workDir system property is read on every call, defaulting to the current directory, so
    // changing it redirects later saves and loads.
    return new File(System.getProperty("workDir", "."));
  }
  
  @NotNull
  private static File getFile() {
    // The database directory is not created here, so opening the temporary file fails with an
    // IOException when it is missing.
    File dir = new File(getWorkDir(), "database");
    return new File(dir, FILE_NAME);
  }
  
  public static void save(@NotNull LHCPersistentData data) {
    File f = getFile();
    MeasureTime mt = new MeasureTime();
    String path;
    // Written to a temporary file that then replaces any existing one, so a failed save leaves the
    // old file whole. An IOException is rethrown unchecked, so callers cannot ignore a failed save.
    File tmp = new File(f.getPath() + ".tmp");
    try {
      try (ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(tmp))) {
        oos.writeObject(data);
      }
      Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
      path = f.getCanonicalPath();
    } catch (IOException ioe) {
      throw new RuntimeException(ioe);
    }
    // The size is read after the move, so it reports the length of the newly written file.
    log.info("Saving of " + path + ", size " + f.length() + mt);
  }
  
  @Nullable
  public static LHCPersistentData load() {
    LHCPersistentData data = null;
    File f = getFile();
    // A missing file is not an error: data stays null and null is returned.
    if (f.exists()) {
      MeasureTime mt = new MeasureTime();
      String path;
      try (
          ObjectInputStream ois = new ObjectInputStream(new FileInputStream(f))) {
        // A file holding another type fails this cast with a ClassCastException, which the catch
        // below does not handle.
        data = (LHCPersistentData)ois.readObject();
        path = f.getCanonicalPath();
      } catch (IOException | ClassNotFoundException ex) {
        throw new RuntimeException(ex);
      }
      log.info("Loading of " + path + ", size " + f.length() + mt);
    }
    return data;
  }

  public static boolean exists() {
    File f = getFile();
    return f.exists();
  }

}
