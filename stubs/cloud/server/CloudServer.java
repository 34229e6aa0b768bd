// Stand-in for the vendor's cloud service, which can't be had here: online recognition, data
// updates and the recognition history that RecognitionKernel posts to cloud.sdkvendor.example.
// It runs in the test JVM on 127.0.0.1 port 80; stubs/hosts points the host name here.
//
// Accounts: one folder per user name under the accounts folder, holding that account's reference
// pictures (PNG or JPEG), named by their original names. References are ordered by last-modified
// time, then name, and called img0, img1, ...; the data version is their count. A file named
// EXPIRED in an account's folder makes every service answer "Service Expired".
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.io.ZipInputStream;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUpload;
import org.apache.commons.fileupload.RequestContext;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.json.JSONArray;
import org.json.JSONObject;

public class CloudServer implements HttpHandler
{
    static final int SIDE = 16;
    static final double MATCH_SCORE = 0.90;
    static final double SIMILAR_SCORE = 0.70;

    private final File accounts;
    private HttpServer server;
    private final Map<String, byte[]> downloads = new ConcurrentHashMap<String, byte[]>();

    /** The fields of every recognitionData upload received (username, date, time, status, names, ...). */
    public final List<Map<String, String>> records = new CopyOnWriteArrayList<Map<String, String>>();

    public CloudServer(File accounts)
    {
        this.accounts = accounts;
    }

    public void start() throws IOException
    {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.createContext("/", this);
        server.start();
    }

    public void stop()
    {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException
    {
        String path = exchange.getRequestURI().getPath();
        byte[] body;
        int code = 200;
        try
        {
            if (exchange.getRequestMethod().equals("GET"))
            {
                body = downloads.get(path);
                if (body == null)
                {
                    code = 404;
                    body = new byte[0];
                }
            }
            else
            {
                body = answer(path, parse(exchange)).toString().getBytes("UTF-8");
            }
        }
        catch (Exception e)
        {
            code = 500;
            body = String.valueOf(e).getBytes("UTF-8");
        }
        exchange.sendResponseHeaders(code, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static Map<String, FileItem> parse(final HttpExchange exchange) throws Exception
    {
        RequestContext context = new RequestContext()
        {
            public String getCharacterEncoding()
            {
                return "UTF-8";
            }

            public String getContentType()
            {
                return exchange.getRequestHeaders().getFirst("Content-Type");
            }

            @Deprecated
            public int getContentLength()
            {
                return -1;
            }

            public InputStream getInputStream()
            {
                return exchange.getRequestBody();
            }
        };
        Map<String, FileItem> fields = new HashMap<String, FileItem>();
        for (Map.Entry<String, List<FileItem>> field : new FileUpload(new DiskFileItemFactory()).parseParameterMap(context).entrySet())
        {
            fields.put(field.getKey(), field.getValue().get(0));
        }
        return fields;
    }

    private static String text(Map<String, FileItem> fields, String name) throws Exception
    {
        FileItem item = fields.get(name);
        return item == null ? null : item.getString("UTF-8");
    }

    private static JSONObject status(String status) throws Exception
    {
        return new JSONObject().put("status", status);
    }

    private static JSONObject error(String error) throws Exception
    {
        return status("error").put("error", error);
    }

    private JSONObject answer(String path, Map<String, FileItem> fields) throws Exception
    {
        String user = text(fields, "username");
        String[] names = accounts.list();
        if (user == null || names == null || !Arrays.asList(names).contains(user) || !new File(accounts, user).isDirectory())
        {
            return error("Invalid Username");
        }
        File account = new File(accounts, user);
        if (new File(account, "EXPIRED").exists())
        {
            return error("Service Expired");
        }
        if (path.endsWith("/R_PRO_Tools/iphoneRecognitionResult/"))
        {
            return recognize(fields, references(account));
        }
        if (path.endsWith("/update/updateData"))
        {
            return update(user, text(fields, "lastupdate"), references(account));
        }
        if (path.endsWith("/update/recognitionData"))
        {
            Map<String, String> record = new HashMap<String, String>();
            for (String name : fields.keySet())
            {
                record.put(name, text(fields, name));
            }
            records.add(record);
            return status("success");
        }
        return error("Service Invalid");
    }

    /** The account's reference pictures, by last-modified time, then name. */
    static List<File> references(File account)
    {
        List<File> files = new ArrayList<File>();
        for (File file : account.listFiles())
        {
            if (file.getName().toLowerCase().matches(".*\\.(png|jpg|jpeg)"))
            {
                files.add(file);
            }
        }
        Collections.sort(files, new Comparator<File>()
        {
            public int compare(File a, File b)
            {
                int order = Long.compare(a.lastModified(), b.lastModified());
                return order != 0 ? order : a.getName().compareTo(b.getName());
            }
        });
        return files;
    }

    static String originalName(File file)
    {
        return file.getName().replaceFirst("\\.[^.]*$", "");
    }

    /** Mean grey, (R+G+B)/3, of each of SIDE x SIDE cells; pixel (x, y) falls in cell (x*SIDE/w, y*SIDE/h). */
    static double[] thumbnail(BufferedImage image)
    {
        int w = image.getWidth(), h = image.getHeight();
        double[] cells = new double[SIDE * SIDE];
        int[] counts = new int[SIDE * SIDE];
        for (int y = 0; y < h; y++)
        {
            for (int x = 0; x < w; x++)
            {
                int rgb = image.getRGB(x, y);
                int cell = (y * SIDE / h) * SIDE + x * SIDE / w;
                cells[cell] += (((rgb >> 16) & 0xff) + ((rgb >> 8) & 0xff) + (rgb & 0xff)) / 3.0;
                counts[cell]++;
            }
        }
        for (int i = 0; i < cells.length; i++)
        {
            cells[i] = counts[i] > 0 ? cells[i] / counts[i] : 0;
        }
        return cells;
    }

    /** The correlation coefficient (Pearson); 0 where either is flat. */
    static double correlation(double[] a, double[] b)
    {
        double ma = 0, mb = 0;
        for (int i = 0; i < a.length; i++)
        {
            ma += a[i] / a.length;
            mb += b[i] / b.length;
        }
        double ab = 0, aa = 0, bb = 0;
        for (int i = 0; i < a.length; i++)
        {
            ab += (a[i] - ma) * (b[i] - mb);
            aa += (a[i] - ma) * (a[i] - ma);
            bb += (b[i] - mb) * (b[i] - mb);
        }
        return aa <= 0 || bb <= 0 ? 0 : ab / Math.sqrt(aa * bb);
    }

    private JSONObject recognize(Map<String, FileItem> fields, List<File> references) throws Exception
    {
        BufferedImage picture = null;
        FileItem upload = fields.get("userfile");
        if (upload != null)
        {
            String password = text(fields, "date") + text(fields, "uuid") + text(fields, "time");
            picture = unzipPicture(upload.get(), password);
        }
        if (picture == null)
        {
            return error("Unsupport Image Format");
        }
        double[] query = thumbnail(picture);
        final Map<String, Double> scores = new HashMap<String, Double>();
        List<String> similar = new ArrayList<String>();
        for (File reference : references)
        {
            double score = correlation(query, thumbnail(ImageIO.read(reference)));
            scores.put(originalName(reference), score);
            if (score >= SIMILAR_SCORE)
            {
                similar.add(originalName(reference));
            }
        }
        if (similar.isEmpty())
        {
            return status("fail");
        }
        Collections.sort(similar, new Comparator<String>()
        {
            public int compare(String a, String b)
            {
                return Double.compare(scores.get(b), scores.get(a));
            }
        });
        if (scores.get(similar.get(0)) >= MATCH_SCORE)
        {
            return status("matched").put("result", new JSONArray().put(similar.get(0)));
        }
        return status("similar").put("result", new JSONArray(similar));
    }

    /** The one picture of an uploaded zip, or null where it can't be read. */
    private static BufferedImage unzipPicture(byte[] bytes, String password)
    {
        File file = null;
        try
        {
            file = File.createTempFile("upload", ".zip");
            Files.write(file.toPath(), bytes);
            ZipFile zip = new ZipFile(file);
            if (zip.isEncrypted())
            {
                zip.setPassword(password);
            }
            ZipInputStream in = zip.getInputStream((FileHeader) zip.getFileHeaders().get(0));
            BufferedImage picture = ImageIO.read(in);
            in.close();
            return picture;
        }
        catch (Exception e)
        {
            return null;
        }
        finally
        {
            if (file != null)
            {
                file.delete();
            }
        }
    }

    private JSONObject update(String user, String lastUpdate, List<File> references) throws Exception
    {
        int version = references.size();
        int from = -1;
        try
        {
            from = Integer.parseInt(lastUpdate);
        }
        catch (NumberFormatException e)
        {
            // no lastupdate, or not a number: complete data
        }
        if (from == version)
        {
            return status("noupdate");
        }
        boolean patch = from >= 0 && from < version;
        String status = patch ? "patch" : "complete";
        String path = "/download/" + UUID.randomUUID() + ".zip";
        downloads.put(path, dataZip(user, references, patch ? from : 0, patch, user + version));
        return status(status).put("lastupdate", String.valueOf(version)).put("url", "http://cloud.sdkvendor.example" + path);
    }

    /**
     * A zip, encrypted with password, of the matcher's data files for the references from index
     * first on: user.info and user.desc, or for a patch user.info.patch and user.desc.patch; with
     * user.tree and user.sqlite (table imageRelation(name, orig_name) of every reference).
     */
    private static byte[] dataZip(String user, List<File> references, int first, boolean patch, String password) throws Exception
    {
        File folder = Files.createTempDirectory("update").toFile();
        String suffix = patch ? ".patch" : "";
        File info = new File(folder, user + ".info" + suffix);
        File desc = new File(folder, user + ".desc" + suffix);
        File tree = new File(folder, user + ".tree");
        File sqlite = new File(folder, user + ".sqlite");

        FileWriter infoOut = new FileWriter(info);
        FileWriter descOut = new FileWriter(desc);
        for (int i = first; i < references.size(); i++)
        {
            infoOut.write("img" + i + "\n");
            StringBuilder line = new StringBuilder();
            for (double value : thumbnail(ImageIO.read(references.get(i))))
            {
                line.append(line.length() > 0 ? " " : "").append(Math.round(value));
            }
            descOut.write(line + "\n");
        }
        infoOut.close();
        descOut.close();
        FileWriter treeOut = new FileWriter(tree);
        treeOut.write(SIDE + "\n");
        treeOut.close();

        Connection db = DriverManager.getConnection("jdbc:sqlite:" + sqlite.getPath());
        db.createStatement().execute("CREATE TABLE imageRelation(name TEXT, orig_name TEXT)");
        PreparedStatement insert = db.prepareStatement("INSERT INTO imageRelation(name, orig_name) VALUES (?, ?)");
        for (int i = 0; i < references.size(); i++)
        {
            insert.setString(1, "img" + i);
            insert.setString(2, originalName(references.get(i)));
            insert.executeUpdate();
        }
        db.close();

        File zipFile = new File(folder, "data.zip");
        ZipParameters parameters = new ZipParameters();
        parameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
        parameters.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_NORMAL);
        parameters.setEncryptFiles(true);
        parameters.setEncryptionMethod(Zip4jConstants.ENC_METHOD_STANDARD);
        parameters.setPassword(password);
        new ZipFile(zipFile).addFiles(new ArrayList<File>(Arrays.asList(info, desc, tree, sqlite)), parameters);
        byte[] bytes = Files.readAllBytes(zipFile.toPath());
        for (File file : folder.listFiles())
        {
            file.delete();
        }
        folder.delete();
        return bytes;
    }
}
