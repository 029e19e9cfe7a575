package com.syrorio.b2b.rt.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Command-line tool that rewrites a JAR so that entries from a patch JAR replace same-named
 * entries, after checking the JAR's build number against the range the patch declares.
 */
public class GVJarPatchUtility
{
    /**
     * Names already written to the result JAR. Patch entries are added first, so a target entry
     * whose name is here is skipped and the patch version wins. It is static and never cleared, so
     * it spans every call in one JVM.
     */
    public static HashSet sJarEntrySet = new HashSet();

    /**
     * Exit code 0 on success, 1 on a wrong argument count or when the patch is not applied.
     */
    public static void main( String[] args ) throws IOException
    {
        if( args.length != 2 )
        {
            System.out.println("Error: incorrect number of arguments.\n You should enter 2 arguments:\n 1)Full path+name of JAR to be updated;\n 2)Full path+name of JAR to be used as patch.");
            System.exit(1);
        }
        else
        {
            if ( updateJarByPatch(args[0], args[1]) )
            {
                System.out.println("Execution completed.");
                System.exit(0);
            }
            else
            {
                System.out.println("Execution aborted.");
                System.exit(1);
            }
        }
    }


    // modify the jar (full path) file that is designated by the path + filename contained in fileToBePatched to the patch designated by the path + filename patchFile
    private static boolean updateJarByPatch( String fileToBePatched, String patchFile )
    {
        File targetJarFile = new File( fileToBePatched );
        File patchJarFile = new File( patchFile );
        String logMessage=new String();
        if ( ! targetJarFile.exists() )
        {
            System.out.println("The JAR file " + fileToBePatched + " you want to update does not exist. Please check your entry.");
            return false; //fail
        }
        if ( ! patchJarFile.exists() )
        {
            System.out.println("The JAR file " + patchFile + " you want to use as a patch does not exist. Please check your entry.");
            return false; //fail
        }
        try
        {
            FileOutputStream fos = null;
            ZipOutputStream zos = null;
            ZipInputStream   zisTarget = new ZipInputStream( new FileInputStream( fileToBePatched ) );  // this corresponds to the file that will be modified if patch is applicable
            ZipInputStream   zisPatch = new ZipInputStream( new FileInputStream( patchFile ) ); // this corresponds to the patch jar file (or patch files)
            boolean  isApplicable=true;
            // get the patch version
            Object[] patchVersionData = getPatchVersion(patchJarFile);
            // check if this is the right patch for the given jar (just if it is to be patched)
            isApplicable=isPatchApplicable(targetJarFile, patchVersionData, (String) patchVersionData[2]);
            if (!isApplicable)
            {
                zisTarget.close();
                zisPatch.close();
                return false;
            }
            else // start the patch process
            {
                // create a tmp file
                File resultJarFile = new File("ResultJarFile.zip");
                // An existing ResultJarFile.zip is reused, and the FileOutputStream below
                // truncates it. A failed create or delete aborts before anything is written.
                if ( ! resultJarFile.exists() )
                {
                    boolean isCreated = resultJarFile.createNewFile();
                    if (!isCreated)
                    {
                        System.out.println("Could not apply patch, internal error");
                        return false;
                    }
                    boolean isDeleted = resultJarFile.delete();
                    if (!isDeleted)
                    {
                        System.out.println("Could not apply patch, internal error");
                        return false;
                    }
                    resultJarFile.createNewFile();
                }
                // patching mechanism, copy files to new jar (filename is of no consequence) , this will later be copied to original file
                fos = new FileOutputStream ( resultJarFile );
                zos = new ZipOutputStream ( fos );
                // read from the patch jar file and write directly to the newly created jar stream associated with the result file ,
                // skip PatchVersion.properties files in the patch (or patches )
                processPatchJar(zisPatch, zos);
                // read the entries of the target jar file and add all entries which have not been overwritten by the patch
                ZipFile zf = new ZipFile(targetJarFile);
                ZipEntry ze;
                for (Enumeration e=zf.entries(); e.hasMoreElements();  )
                {
                    ze=(ZipEntry)e.nextElement();
                    // Only name and time are carried over, so the output stream works out size,
                    // CRC and compressed size itself for the recompressed data.
                    ZipEntry sJarEntry = new ZipEntry( ze.getName() );
                    sJarEntry.setTime( ze.getTime() );
                    ByteArrayOutputStream jBytes = new ByteArrayOutputStream();
                    InputStream jis = zf.getInputStream(ze);
                    GVJarPatchUtility.copyInputStream(jis, jBytes);
                    // Skipping names already written also keeps ZipOutputStream from being handed
                    // a duplicate entry name.
                    if (!sJarEntrySet.contains(ze.getName()))
                    {
                        zos.putNextEntry( sJarEntry );
                        GVJarPatchUtility.copyInputStream( new ByteArrayInputStream( jBytes.toByteArray() ), zos );                 
                        // If closing the entry fails, its details are printed and its name is not
                        // recorded. The loop then goes on with the next entry.
                        try
                        {
                            zos.closeEntry();
                            sJarEntrySet.add(sJarEntry.getName());
                        }
                        catch(ZipException zipExc)
                        {
                            System.out.println("Name :"+ze.getName());
                            System.out.println("Size :"+ze.getSize());
                            System.out.println("Comp Size :"+ze.getCompressedSize());
                        }
                    }
                }
                // close all streams
                zf.close();
                zos.close();
                zisTarget.close();
                zisPatch.close();
                // make backup of original file
                File backupFile=new File(targetJarFile.getName()+".backup");
                backupFile.createNewFile();
                copyFile(targetJarFile, backupFile);
                // now we copy the content of the new jar with patch to the name of the original jar
                copyFile(resultJarFile, targetJarFile);
                // delete the tmp file
                resultJarFile.delete();
            }
        }
        catch ( IOException iexc )
        {
            System.out.println( logMessage );
            System.out.println("Error processing JAR files.");
            iexc.printStackTrace();
            return false; // fail
        }
        return true; // success
    }

    // finds out if jarfile contains entry 
    public static boolean isEntryInJar(File jarFile, ZipEntry entry)
    {
        boolean entryFound=false;
        try
        {
            ZipFile zf = new ZipFile(jarFile);
            ZipEntry ze;
            Enumeration e=zf.entries(); 
            ze=null;
            String entryName=entry.getName();
            while (e.hasMoreElements())
            {
                ze=(ZipEntry)e.nextElement();
                if (entryName.equals(ze.getName()))
                {
                    entryFound=true;
                    break;
                }
            }
            zf.close();
         }
        catch(ZipException ze1)
        {
            ze1.printStackTrace();
        }
        catch(IOException ioe)
        {
            ioe.printStackTrace();
        }
        return entryFound;
    
    } 
    // re-creates the patch file, excluding composer patch version files ( there may be more than one )
    private static void processPatchJar( ZipInputStream zis, ZipOutputStream zos ) throws IOException
    {
        ZipEntry zeTmpEntry = null;
        // Every entry named exactly "PatchVersion.properties" is left out. One stored under a
        // directory path has a different name and is copied.
        while ( (zeTmpEntry= zis.getNextEntry()) != null )
        {
            String sEntryName = zeTmpEntry.getName();
            if ( ! sEntryName.equals( "PatchVersion.properties" ) )
            {
                ZipEntry sEntry = new ZipEntry( sEntryName );
                sEntry.setTime( zeTmpEntry.getTime() );
                zos.putNextEntry( sEntry );
                byte[] buf = new byte[8192];
                int len;
                while ( (len = zis.read(buf, 0, buf.length)) != -1 ) zos.write(buf, 0, len);
                zos.closeEntry();
                zis.closeEntry();
                // Recorded so the same name from the target JAR is skipped later.
                sJarEntrySet.add( sEntryName );
            }
        }
        zis.close();
    }


    /**
     * Returns {min build Integer, max build Integer, build class name, minPatchVersion or null,
     * maxPatchVersion or null}. Without a PatchVersion.properties the defaults below are returned
     * unchanged.
     */
    private static Object[] getPatchVersion(File patchJarFile) throws IOException
    {
          // min and max patch version stay null if they do not exist in the properties file
          Object[] retVal={new Integer(-1), new Integer(9999), new String(), null, null};
          ByteArrayOutputStream bytes = null;
          ZipEntry zeTmpEntry = null;
          ZipInputStream zistream = new ZipInputStream(new FileInputStream(patchJarFile));
          while ( (zeTmpEntry= zistream.getNextEntry()) != null )
          {
            if (zeTmpEntry.getName().equals("PatchVersion.properties"))
            {
                bytes=new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                int len;
                while ( (len = zistream.read(buf, 0, buf.length)) != -1 ) 
                {
                    bytes.write(buf, 0, len);
                }
                bytes.close();
                Properties properties = new Properties();
                properties.load(new ByteArrayInputStream(bytes.toByteArray()));
                String minVersionString=properties.getProperty("minVersion");
                // A missing minVersion becomes 0 here, not the -1 used when the properties file is
                // absent.
                if (minVersionString==null)
                {
                    minVersionString="0";
                }
                minVersionString=minVersionString.trim();
                String maxVersionString=properties.getProperty("maxVersion");
                if (maxVersionString==null)
                {
                    maxVersionString="9999";
                }
                maxVersionString=maxVersionString.trim();
                String minPatchVersionString=null;
                if (properties.getProperty("minPatchVersion")!=null)
                {
                    minPatchVersionString=properties.getProperty("minPatchVersion").trim();        
                }
                String maxPatchVersionString=null;
                if (properties.getProperty("maxPatchVersion")!=null)
                {
                    maxPatchVersionString=properties.getProperty("maxPatchVersion").trim();        
                }
                String buildClass=properties.getProperty("buildNumberClass");
                // buildNumberClass is required. The IOException makes updateJarByPatch report an
                // error and return false.
                if (buildClass==null)
                {
                    throw new IOException("BuildNumber class entry is not found in PatchVersion.properties");
                }
                buildClass=buildClass.trim();
                // A non-numeric minVersion or maxVersion throws NumberFormatException, which is
                // not an IOException and so is not caught by updateJarByPatch.
                retVal[0]=new Integer(minVersionString);
                retVal[1]=new Integer(maxVersionString);
                retVal[2]=buildClass;
                retVal[3]=minPatchVersionString;
                retVal[4]=maxPatchVersionString;
                // Only the first PatchVersion.properties entry is read.
                break;
            }
            else
            {
                zistream.closeEntry();
            }
          } 
          zistream.close();
          return retVal;
    }

    /**
     * Returns true only if the JAR has entries, the build entry is found and parsed, and build
     * plus patch version lie within the patch range, both bounds inclusive.
     */
    private static boolean isPatchApplicable(File jarFile, Object[] patchVersionData, String buildClass) throws IOException
    {
        ZipEntry     ze=null;
        boolean retVal=false;
        boolean entryFound=false;
        boolean buildNumberFound=false;
        int    minBuildNum=((Integer) patchVersionData[0]).intValue();
        int    maxBuildNum=((Integer) patchVersionData[1]).intValue();
        String minPatchVer=(patchVersionData[3]==null)?"":(String) patchVersionData[3];
        String maxPatchVer=(patchVersionData[4]==null)?"":(String) patchVersionData[4];
        String buildClassPatchVer="";
        int    buildClassNum=0;
        ZipInputStream zistream = new ZipInputStream(new FileInputStream(jarFile));
        ByteArrayOutputStream bytes = null;
        // "com/x/Build.class" ends in "class" and is read as bytecode. Any other name, such as
        // "version.properties", is read as a properties file with BuildNumber and PatchVersion
        // keys.
        boolean notClassFile= !(buildClass.substring(buildClass.lastIndexOf(".") + 1).equals("class"));
        if (! notClassFile )
        {
          // extract the build class file from the jar input stream
          while ( (ze= zistream.getNextEntry()) != null )
          {
            // Any entry at all makes the JAR a candidate. An empty JAR stays false.
            retVal=true;
            // find out if we found the build number class file that has to be patched or if we are dealing with  patch for not build number, but gnv class 
            if (ze.getName().equals(buildClass)||ze.getName().endsWith("GNVPatchVersion.class"))
            {
                entryFound=true;
                bytes=new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                int len;
                while ( (len = zistream.read(buf, 0, buf.length)) != -1 ) 
                {
                    bytes.write(buf, 0, len);
                }
                bytes.close();
                ByteArrayInputStream bis=new ByteArrayInputStream(bytes.toByteArray());
                gnu.bytecode.ClassType ct= gnu.bytecode.ClassFileInput.readClassType(bis);
                gnu.bytecode.ConstantPool cp=ct.getConstants();
                // scan the constant pool: the first integer entry of the build class is the build number,
                // the first string entry of GNVPatchVersion.class is the patch version
                for (int i=0;i<cp.getCount();i++)
                {
                    gnu.bytecode.CpoolEntry ce=cp.getPoolEntry(i);
                    if (ze.getName().equals(buildClass)&&(ce instanceof gnu.bytecode.CpoolValue1))
                    {
                        buildNumberFound=true;
                        gnu.bytecode.CpoolValue1 cv1=(gnu.bytecode.CpoolValue1) ce;
                        buildClassNum=cv1.getValue();
                        break;
                    }
                    else if (ze.getName().endsWith("GNVPatchVersion.class")&&(ce instanceof gnu.bytecode.CpoolString))
                    {
                        gnu.bytecode.CpoolString cs=(gnu.bytecode.CpoolString) ce;
                        buildClassPatchVer=cs.getString().getString().trim();
                        break;
                    }
                    
                }
                bis.close();
            }
            // close internal streams
            zistream.closeEntry();
        }
        }
        else
        {
            // it is properties file, we hope it's the right one
           while ( (ze= zistream.getNextEntry()) != null )
          {
                retVal=true;
                if (ze.getName().equals(buildClass))
                {
                    entryFound=true;
                    Properties gnvVersionProps=new Properties();
                    // The zip stream reports end of data at the end of the current entry, so only
                    // this entry is loaded.
                    gnvVersionProps.load(zistream);
                    String buildClassString=gnvVersionProps.getProperty("BuildNumber");
                    if (buildClassString!=null)
                    {
                        try
                        {
                            // An unparsable BuildNumber leaves buildNumberFound false, so the JAR
                            // is rejected as corrupted.
                            buildClassNum = Integer.parseInt(buildClassString);
                            buildNumberFound = true;
                        }
                        catch (NumberFormatException e)
                        {
                        }
                    }
                    buildClassPatchVer=gnvVersionProps.getProperty("PatchVersion", "");
                }
                // close internal streams
                zistream.closeEntry();
          }
        }
        zistream.close();
        // check the results
         if (!entryFound)
         {
            retVal=false;
            System.out.println("Patch could not be applied, "+buildClass+" is not found in Composer jar");
        }
        else if (!buildNumberFound)
        {
            retVal=false;
            System.out.println("Patch could not be applied, corrupted "+buildClass+", build number could not be parsed");
        }
        if (!retVal)
        {
            return retVal;
        }
        // if build num found
        else if (buildNumberFound)
        {           
            // both version and patch are in the format like 9999Bis, 999Jis.... marge to string and compare
            String buildNumAndPatchVer=concatenateBuildNumberAndPatchString(buildClassNum,buildClassPatchVer);
            String minBuildNumAndMinPatchVer=concatenateBuildNumberAndPatchString(minBuildNum,minPatchVer);
            String maxBuildNumAndMaxPatchVer=concatenateBuildNumberAndPatchString(maxBuildNum,maxPatchVer);
            // The comparison is lexicographic and ignores case. Build 812 with patch "B" gives
            // "0000000812B". "0000000812" sorts before "0000000812B", so a min of 812 with patch
            // "B" rejects plain build 812.
            if (buildNumAndPatchVer.compareToIgnoreCase(minBuildNumAndMinPatchVer)<0)
            {
                retVal=false;
                System.out.println("The patch could not be applied because the installed"
                    +" Composer Jar version ("+removeLeading0s(buildNumAndPatchVer)+")"
                    +" is older than the min patch version ("+removeLeading0s(minBuildNumAndMinPatchVer)+")");
            }   
            else if (buildNumAndPatchVer.compareToIgnoreCase(maxBuildNumAndMaxPatchVer)>0)
            {
                retVal=false;
                System.out.println("The patch is not necessary because the Composer jar version ("
                + removeLeading0s(buildNumAndPatchVer)+") to be patched is more current than the max patch version ("+removeLeading0s(maxBuildNumAndMaxPatchVer)+")");
            }
            
        }
        return retVal;
    }
    
    /**
     * Left-pads the build number to ten digits and appends the patch string. 7 with "B" gives
     * "0000000007B", 1234 gives "0000001234".
     */
    private static String concatenateBuildNumberAndPatchString(int buildNum, String patchString)
    {
        StringBuffer sbPatchVerAndBuild=null;
        String buildString=Integer.toString(buildNum);
        if (buildNum<10)
        {
            sbPatchVerAndBuild=(new StringBuffer()).append("000000000").append(buildString).append(patchString);
        }
        else if (buildNum<100)
        {
            sbPatchVerAndBuild=(new StringBuffer()).append("00000000").append(buildString).append(patchString);
        }
        else if (buildNum<1000)
        {
            sbPatchVerAndBuild=(new StringBuffer()).append("0000000").append(buildString).append(patchString);
        }
        else
        {
            sbPatchVerAndBuild=(new StringBuffer()).append("0000000000".substring(buildString.length())).append(buildString).append(patchString);
        }
        return sbPatchVerAndBuild.toString();
    }

    /**
     * "0812B" gives "812B". A string of only zeros gives "".
     */
    private static String removeLeading0s( String sWith0s )
    {
        for ( int i=0; i<sWith0s.length(); i+=1 )
        {
            if ( sWith0s.charAt(i) != '0' )
            {
                return sWith0s.substring(i);
            }
        }
        return "";
    }
    
    
    /**
     * Overwrites destination. Errors are printed and rethrown.
     */
    protected static void copyFile(File source, File destination) throws IOException {


    InputStream input = null;

    OutputStream output = null;

    try {

      byte[] buf = new byte[8192];

        int bytesRead;

      input = new FileInputStream(source);

      output = new FileOutputStream(destination);

        while ((bytesRead = input.read(buf)) != -1) {

        output.write(buf, 0, bytesRead);

        }

      input.close();

      output.close();

      } catch (IOException e) {
        System.out.println("Error creating copy of file.");
        throw e;
      }

  }
    
    /** Writes all of the contents of inStream into the outStream.
     *  @param inStream an InputStream.
     *  @param outStream an OutputStream.
     *  @throws IOException */
    public static final void copyInputStream(InputStream inStream, OutputStream outStream) throws IOException 
    {
      byte[] buf = new byte[1024];
      int count;
      while ((count = inStream.read(buf)) >= 0) 
      {
         outStream.write(buf, 0, count);
      }
      inStream.close();
    }
}
