/*
 * Holds one queued upload row, a path, a 1/0 file flag and an optional bundle id, exposed through
 * getters; the two-argument constructor leaves the bundle id null, and toString omits it.
 */
package com.lantavia.scanner.katastif;

public class UploadData {

	private int isFile;
	private String pkgname;
    private String bundleId;


	public UploadData(String pkgname, int isFile, String bundleId) {
		super();
		this.isFile = isFile;
		this.pkgname = pkgname;
        this.bundleId = bundleId;
	}
	
	public UploadData(String pkgname, int isFile) {
        this(pkgname, isFile, null);
    }

	public String getBundleId() {
        return bundleId;
    }

    public int getIsFile() {
		return isFile;
	}
	
	public String getPkgname() {
		return pkgname;
	}

	@Override
	public String toString() {
		return "UploadData [isFile=" + isFile + ", pkgname=" + pkgname + "]";
	}
}
