// Stand-in for the host server's com.crushftp.client.File_S (its file class): a java.io.File built from a path string.
package com.crushftp.client;

import java.io.File;

public class File_S extends File{
	public File_S(String path){
		super(path);
	}
	
	public File_S[] listFiles(){
		String names[] = list();
		if(names==null)
			return null;
		File_S files[] = new File_S[names.length];
		for(int x=0;x<names.length;x++)
			files[x] = new File_S(new File(this, names[x]).getPath());
		return files;
	}
}
