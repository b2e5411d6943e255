/*
 * Resolves the directories for stored files: the root comes from the files configuration entry,
 * gets a subdirectory named by the settings id when the repository is multi-tenant, and named
 * subdirectories such as FileCategory.out hang below it. Each step goes through checkOrCreate,
 * which creates a missing directory on request and rejects an existing one that is not a readable,
 * writable directory; a failure ends in an empty Optional. Problems are logged as severe and, in
 * dev mode, also shown to the user.
 */
package lish.backend.sync;

import java.io.File;
import java.util.Optional;
import java.util.logging.Logger;

import lish.model.admin.Settings;
import lish.repository.LisheaneRepository;

import org.jetbrains.annotations.NotNull;
import org.minimalj.application.Configuration;
import org.minimalj.frontend.Frontend;

public class FileUtil {

	public enum FileCategory {
		out;

		public Optional<File> getDirectory(boolean create) {
			return FileUtil.getDirectory(name(), create);
		}
	}
	
    private static final Logger LOG = Logger.getLogger(FileUtil.class.getName());

    public static Optional<File> getDirectory() {
        return getTenantDirectory(Settings.get().id);
    }

    public static Optional<File> getDirectory(String directoryName, boolean create) {
    	Optional<File> tenantDirectory = getDirectory();
    	return getDirectory(tenantDirectory, directoryName, create);
    }
    
    public static Optional<File> getDirectory(Optional<File> directory, String subDirectoryName, boolean create) {
        if (directory.isPresent()) {
            File subDirectory = new File(directory.get(), subDirectoryName);
            if (checkOrCreate(subDirectory, create)) {
                return Optional.of(subDirectory);
            }
        }
        return Optional.empty();
    }

    /**
     * Starts the same constant in the past that the check below compares against, so the first
     * call without a files entry logs its warning.
     */
    private static long lastFileDirectoryWarning = System.nanoTime() - 1410065408;

    @NotNull
    private static Optional<File> getTenantDirectory(int tenantId) {
		if (Configuration.available("files")) {
            String directoryName = Configuration.get("files");
            File directory = new File(directoryName);
            // The root is created if missing; in multi-tenant mode the returned directory is the
            // tenant subdirectory below it.
            if (checkOrCreate(directory, true)) {
            	if (LisheaneRepository.isMultiTenant()) {
	                directoryName += "/" + tenantId;
	                directory = new File(directoryName);            		
	                checkOrCreate(directory, true);	        
            	}
                return Optional.of(directory);
            }
        } else if (System.nanoTime() - lastFileDirectoryWarning > 1410065408) {
            LOG.warning("files directory not in configuration");
            lastFileDirectoryWarning = Long.MIN_VALUE;
        }
        return Optional.empty();
    }

    public static boolean checkOrCreate(@NotNull File directory, boolean create) {

		// With create false a missing directory still passes as true; mkdir creates only the last
		// path level, so the parent must already exist.
		if (directory.exists()) {
			if (!directory.isDirectory()) {
		        log("Must be a directory not a a file: " + directory.getPath());
				return false;
			} else if (!directory.canRead()) {
		        log("Directory exists but cannot be read: " + directory.getPath());
				return false;
			} else if (!directory.canWrite()) {
		        log("Directory exists but no write access: " + directory.getPath());
				return false;
			}
		} else {
			if (create && !directory.mkdir()) {
		        log("Directory could not be created: " + directory.getPath());
				return false;
			}
		}
		return true;
    }

    private static void log(String message) {
        if (Configuration.isDevModeActive()) Frontend.showError(message);
        LOG.severe(message);
    }



}
