// Stand-in for the Live SDK's overwrite option of an upload.
package c.t.t;

public enum abn {
	Overwrite,
	DoNotOverwrite,
	Rename
}
