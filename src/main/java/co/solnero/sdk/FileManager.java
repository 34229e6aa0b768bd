/*
 * Static helpers for one set of data files in a directory, each named tag + "." + extension: they
 * check that the set is complete, delete it, copy it or move it. Each method builds the same file
 * names from the extension array.
 */
package co.solnero.sdk;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

class FileManager
{
    /**
     * Bit i is set when extension i exists; the set is complete when mask + 1 == 1 << n. For
     * example, with three extensions the mask is 7 and 7 + 1 == 8. At least one file must also be
     * non-empty. Otherwise the partial set is deleted but the directory is kept. An empty
     * extension array returns false.
     */
    static Boolean existData(String tag, File model_dir, String[] file_exts)
    {
        int    file_size = 0;
        int    file_exist = 0;
        
        for (int i = 0; i < file_exts.length; ++i)
        {
            File data_file = new File(model_dir, tag + "." + file_exts[i]);
            if (data_file.exists())
            {
                file_size += data_file.length() > 0 ? 1 : 0;
                file_exist += 0x1 << i;
            }
        }
        
        if (file_exist + 1 == (0x1 << file_exts.length) && file_size > 0)
        {
            return true;
        }
        else
        {
            clearData(tag, model_dir, file_exts, false);
            return false;
        }
    }

    /**
     * The directory is deleted only on request, and File.delete removes only an empty directory.
     */
    static void clearData(String tag, File model_dir, String[] file_exts, Boolean delete_dir)
    {
        for (int i = 0; i < file_exts.length; ++i)
        {
            File data_file = new File(model_dir, tag + "." + file_exts[i]);
            if (data_file.exists())
            {
                data_file.delete();
            }
        }

        if (delete_dir)
        {
            model_dir.delete();
        }
    }
    
    /**
     * Copies in 1 KB chunks; errors are printed rather than thrown, so the caller gets no failure
     * signal.
     */
    private static void copyData(File src_file, File dst_file)
    {
        try (InputStream  input_stream   = new FileInputStream(src_file);
             OutputStream output_stream  = new FileOutputStream(dst_file))
        {
            byte[] buffer = new byte[1024];
            int length;
            while ((length = input_stream.read(buffer)) != -1)
            {
                output_stream.write(buffer, 0, length);
            }

            output_stream.flush();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Sources that are missing are skipped, and an existing destination is replaced only when
     * overwrite is set.
     */
    static void copyData(String tag, File src_dir, File dst_dir, String[] file_exts, Boolean overwrite)
    {
        for (int i = 0; i < file_exts.length; ++i)
        {
            File  src_file = new File(src_dir, tag + "." + file_exts[i]);
            if (src_file.exists())
            {
                File  dst_file = new File(dst_dir, tag + "." + file_exts[i]);
                if (dst_file.exists())
                {
                    if (overwrite)
                    {
                        dst_file.delete();
                        copyData(src_file, dst_file);
                    }
                }
                else
                {
                    copyData(src_file, dst_file);
                }
            }
        }
    }
    
    /**
     * Same skip and overwrite rules as copyData, but each file is moved with renameTo instead of
     * copied.
     */
    static void moveData(String tag, File src_dir, File dst_dir, String[] file_exts, Boolean overwrite)
    {
        for (int i = 0; i < file_exts.length; ++i)
        {
            File  src_file = new File(src_dir, tag + "." + file_exts[i]);
            if (src_file.exists())
            {
                File  dst_file = new File(dst_dir, tag + "." + file_exts[i]);
                if (dst_file.exists())
                {
                    if (overwrite)
                    {
                        dst_file.delete();
                        src_file.renameTo(dst_file);
                    }
                }
                else
                {
                    src_file.renameTo(dst_file);
                }
            }
        }
    }
}
