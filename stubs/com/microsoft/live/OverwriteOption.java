// Stand-in for the Live SDK's overwrite option of an upload.
package com.microsoft.live;

public enum OverwriteOption {
	Overwrite,
	DoNotOverwrite,
	Rename
}
