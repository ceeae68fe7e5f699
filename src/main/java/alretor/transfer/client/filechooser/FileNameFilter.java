/*
 * Decides whether an entry passes, based on a mode and comma-separated include and exclude
 * patterns. Setting patterns rebuilds the matching token list. accepts then applies the mode, the
 * include list (type 0 entries only) and the exclude list (types 0 and 1). Failing any check
 * rejects the entry. A pattern matches as "*.ext", "name.*" or an exact name, and all comparisons
 * ignore case.
 */
package alretor.transfer.client.filechooser;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * File name filter.
 */
@SuppressWarnings("serial")
public class FileNameFilter implements Serializable
{
	/**
	 * StringTokenizer treats each character here as a delimiter and skips empty tokens. For
	 * example, "*.jpg, ,*.png" becomes "*.jpg", "" trimmed from " " and "*.png".
	 */
	public static  String TOKEN_SEPARATOR=",";	
	
	/**
	 * Defaults to 0. Only the value 1 changes behaviour in accepts.
	 */
	private int mode = 0;
	
	private ArrayList<String> excludeList = null;
	private ArrayList<String> includeList = null;

	private String excludePatterns=null;
	private String includePatterns=null;
	
	/**
	 * Both build methods reset this to false, and nothing here sets it true, so names are matched
	 * rather than absolute paths.
	 */
	private boolean fullPathMatch = false;
	
	
	public void setMode(int m)
	{
		this.mode = m;
	}
	
	boolean isExcludedName(String path)
	{
		boolean excluded=false;
		
		if(excludeList==null)
		{
			excluded=false;
		}
		else
		{
			excluded=matchesPattern(excludeList,path);
		}
		return excluded;
	}
	
	boolean matchesPattern(List<String> patterns,String path)
	{
		boolean matches=false;
		
		// A null list matches everything, but both callers only pass non-null lists.
		if(patterns==null)
		{
			matches=true;
		}
		else
		{
			String pattern=null;
			String patternName=null;
			String patternExtension=null;
			String testedName=null;
			String testedExtension=null;
			int index=-1;
			
			for(int i=0,n=patterns.size();i<n;i++)
			{
				pattern=patterns.get(i);
				
				// Splits at the last dot, so "archive.tar.gz" gives the name "archive.tar" and the
				// extension "gz". A pattern with no dot leaves both parts empty, so only the
				// exact-match test can succeed.
				index=pattern.lastIndexOf(".");
				
				if(index!=-1)
				{
					patternName=pattern.substring(0, index);
					patternExtension=pattern.substring(index+".".length(),pattern.length());
				}
				else
				{
					patternName="";
					patternExtension="";
				}
				
				// Without a name part in the pattern, the path is split at its first dot
				if(patternName.length()==0)
				{
					index=path.indexOf(".");	
				}
				else
				{
					index=path.lastIndexOf(".");
				}
				
				// For example, pattern ".*" has an empty name, so the path ".bashrc" is split at
				// index 0 into "" and "bashrc". The name test then matches, which makes ".*"
				// select dotfiles.
				if(index!=-1)
				{
					testedName=path.substring(0, index);
					testedExtension=path.substring(index+".".length(),path.length());
				}
				else
				{
					testedName=path;
					testedExtension="";
				}
				
				// For example, "*.JPG" matches "photo.jpg". "report.*" does not match
				// "report.final.pdf", because the last dot gives the name "report.final".
				if( (patternName.equals("*") && patternExtension.equalsIgnoreCase(testedExtension) ) || 
						(patternExtension.equals("*") && patternName.equalsIgnoreCase(testedName) ) ||
						pattern.equalsIgnoreCase(path) )
				{
					matches=true;
					break;
				}				
			}
		}
		return matches;
	}
	
	protected void buildExcludeList()
	{
		fullPathMatch=false;
		if(excludePatterns!=null)
		{
			// A fresh list replaces any earlier one, so earlier patterns are dropped rather than
			// added to.
			excludeList=new ArrayList<String>();
			
			StringTokenizer tokenizer = new StringTokenizer(excludePatterns, TOKEN_SEPARATOR);

			while (tokenizer.hasMoreElements())
			{
				String str = (String) tokenizer.nextElement();
				excludeList.add(str.trim());
			}
		}
		else
		{
			excludeList=null;
		}
	}	

	boolean isIncludedName(String path)
	{
		boolean included=false;
		
		if(includeList==null)
		{
			included=true;
		}
		else
		{
			included=matchesPattern(includeList,path);
		}
		return included;
	}
		
	public void setExcludePatterns(String patterns)
	{
		excludePatterns=patterns;
		buildExcludeList();
	}	
	
	protected void buildIncludeList()
	{
		fullPathMatch=false;
		if(includePatterns!=null)
		{
			includeList=new ArrayList<String>();
			
			StringTokenizer tokenizer = new StringTokenizer(includePatterns, TOKEN_SEPARATOR);

			while (tokenizer.hasMoreElements())
			{
				String str = (String) tokenizer.nextElement();
				includeList.add(str.trim());
			}
		}
		else
		{
			includeList=null;
		}		
	}		
	
	public void setIncludePatterns(String patterns)
	{
		includePatterns=patterns;
		buildIncludeList();
	}
	
	boolean isExcludedFile(FileEntry f)
	{
		boolean excluded=false;
		
		// Entries of types other than 0 and 1 are never excluded by patterns.
		if((f.getType()==0)||(f.getType()==1))
		{
			if(isExcludedName(fullPathMatch?f.getAbsolutePath():f.getName()))
			{
				excluded=true;
			}
			else
			{
				excluded=false;
			}
		}
		return excluded;
	}
	
	boolean isIncludedFile(FileEntry f)
	{
		boolean included=false;
		
		// Include patterns only restrict type 0 entries. Every other type counts as included.
		if(f.getType()==0)
		{							
			if(isIncludedName(fullPathMatch?f.getAbsolutePath():f.getName()))
			{
				included=true;
			}
			else
			{
				included=false;
			}
		}
		else
		{
			included=true;
		}
		return included;
	}
	
	/**
	 * Returns whether the given entry passes this filter.
	 * 
	 * @return filter result
	 */
	public boolean accepts(FileEntry f)
	{
		boolean accepted = true;
	
		// Mode 1 rejects plain files
		if (mode == 1 && f.getType()==0)
		{
			accepted = false;
		}
		
		if(includePatterns!=null && !isIncludedFile(f))
		{
			accepted=false;
		}
		
		if(excludePatterns!=null && isExcludedFile(f))
		{
			accepted=false;
		}
		
		return accepted;
	}	
	
}
