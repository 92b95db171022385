package save;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * File chooser filter on one or more file extensions
 */
public class Filter extends FileFilter {

	private String[] extensions;
	private String description;

	/**
	 * @param extensions
	 * 		Accepted endings, comma-separated (".jpg, .png, .gif")
	 * @param description
	 * 		Name shown in the chooser before the extensions
	 */
	public Filter(String extensions, String description) {
		this.extensions = extensions.trim().split("\\s*,\\s*");
		this.description = (description + " (" + extensions + ")").trim();
	}

	@Override
	public boolean accept(File f) {
		// Folders are accepted so that the user can browse them
		if (f.isDirectory())
			return true;
		for (String extension : extensions) {
			if (f.getName().endsWith(extension))
				return true;
		}
		return false;
	}

	@Override
	public String getDescription() {
		return description;
	}
}
