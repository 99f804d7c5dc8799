package stubs;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * STAND-IN for the taxi firm's dispatch server (the real one is not rebuilt here). It listens on a
 * port (first argument, default 10555), registers the company keys in data/keys.txt, answers the
 * unit's requests from the packet files in data/, ACKs sequenced packets, logs every packet it
 * gets, and sends any packet an operator types on standard input to every linked unit.
 *
 * Run: java stubs/DispatchStub.java [port] [data folder]
 *
 * Packets are typed and stored readably: fields as name=data, '|' between fields in a typed line,
 * one field a line in a data file. Card and Stripe requests are payment services: it answers them
 * unpaid (declined, no token).
 */
public class DispatchStub {
    static final char SOH = 1, STX = 2, ETX = 3, EOT = 4;

    private final ServerSocket Server;
    private final Path Data;
    private final List<OutputStream> Units = new CopyOnWriteArrayList<>();
    private final List<String> Log = new CopyOnWriteArrayList<>();

    public DispatchStub(int port, Path data) throws IOException {
        Server = new ServerSocket();
        Server.setReuseAddress(true);
        Server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        Data = data;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 10555;
        Path data = Paths.get(args.length > 1 ? args[1] : "stubs/data");
        DispatchStub stub = new DispatchStub(port, data);
        stub.Start();
        System.out.println("Dispatch stand-in on 127.0.0.1:" + port + ", data " + data.toAbsolutePath());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.trim().isEmpty()) continue;
            System.out.println("TX " + line + " to " + stub.Push(line) + " unit(s)");
        }
        Thread.currentThread().join(); // no operator input: go on serving
    }

    public int Port() {
        return Server.getLocalPort();
    }

    public void Start() {
        Thread t = new Thread(this::Accept, "DispatchStub");
        t.setDaemon(true);
        t.start();
    }

    public void Close() throws IOException {
        Server.close();
        for (OutputStream o : Units) o.close();
    }

    /** Every packet received so far, in readable form. */
    public List<String> Received() {
        return Log;
    }

    /** Sends a typed packet ("JOB=77|Pick1=High St") to every linked unit; returns how many. */
    public int Push(String typed) {
        byte[] wire = Wire(Fields(typed));
        int sent = 0;
        for (OutputStream o : Units) {
            try {
                synchronized (o) { o.write(wire); o.flush(); }
                sent++;
            } catch (IOException e) {
                Units.remove(o);
            }
        }
        return sent;
    }

    private void Accept() {
        while (!Server.isClosed()) {
            try {
                Socket s = Server.accept();
                Thread t = new Thread(() -> Serve(s), "DispatchUnit");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void Serve(Socket s) {
        OutputStream out = null;
        try (Socket sock = s) {
            out = new BufferedOutputStream(sock.getOutputStream());
            InputStream in = new BufferedInputStream(sock.getInputStream());
            StringBuilder buf = new StringBuilder();
            for (int c; (c = in.read()) != -1; ) {
                if (c != EOT) { buf.append((char) c); continue; }
                List<String[]> pk = Parse(buf.toString());
                buf.setLength(0);
                String shown = Readable(pk);
                Log.add(shown);
                System.out.println("RX " + shown);
                if (!Answer(pk, out)) return;
            }
        } catch (IOException e) {
            // the unit went away
        } finally {
            if (out != null) Units.remove(out);
        }
    }

    /** Answers one packet; false closes the connection. */
    private boolean Answer(List<String[]> pk, OutputStream out) throws IOException {
        String ty = Get(pk, "Ty");
        String sq = Get(pk, "Sq");
        if (!sq.isEmpty()) Send(out, Fields("ACK=" + sq));
        switch (ty) {
            case "Key":
                Send(out, Register(Get(pk, "key")));
                return false;
            case "Con":
                Units.add(out);
                return true;
            case "Rq":
                List<String[]> reply = Request(Get(pk, "req"), pk);
                if (reply != null) Send(out, reply);
                return true;
            case "PrbyMls":
                Send(out, Fields("PRI=" + PriceByMiles(Get(pk, "ChgDist"), Get(pk, "Tmls"))));
                return true;
            case "RINFO":
                // the street work tariff
                if (Get(pk, "Type").equals("CTaf")) Send(out, Load("Taf1"));
                return true;
            case "CCProc":
                Send(out, Fields("CCR=-1|Text=DECLINED - PAYMENT SERVICE NOT AVAILABLE"));
                return true;
            default:
                return true;
        }
    }

    private List<String[]> Register(String key) throws IOException {
        for (String line : Files.readAllLines(Data.resolve("keys.txt"), StandardCharsets.UTF_8)) {
            String[] k = line.split(",", -1);
            if (k.length >= 5 && k[0].trim().equals(key.trim())) {
                return Fields("COMP=|IP=127.0.0.1|Set=" + Port() + "|comp=" + k[1] + "|town=" + k[2]
                        + "|Cid=" + k[3] + "|key=" + k[0].trim() + "|DevIdent=" + k[4]);
            }
        }
        return Fields("NOKEY=");
    }

    private List<String[]> Request(String req, List<String[]> pk) throws IOException {
        if (req.equals("Taf") || req.equals("TfC")) return Load("Taf" + Get(pk, "Tariff"));
        if (req.equals("Srp")) return Fields("STP=");
        if (req.startsWith("Tkt")) {
            List<String[]> job = Load("Ticket");
            if (job != null) job.get(0)[1] = req.substring(3).trim();
            return job;
        }
        return Load(req.replace(" ", ""));
    }

    /** Price for the charged miles (or all miles) at the rate per mile in data/rates.txt. */
    private String PriceByMiles(String charged, String miles) throws IOException {
        String dist = charged.isEmpty() ? miles : charged;
        Properties rates = new Properties();
        try (Reader r = Files.newBufferedReader(Data.resolve("rates.txt"))) { rates.load(r); }
        double min = Double.parseDouble(rates.getProperty("Minimum", "0"));
        double price = Double.parseDouble(dist.trim()) * Double.parseDouble(rates.getProperty("PerMile", "0"));
        return String.format(Locale.UK, "%.2f", Math.max(min, price));
    }

    /** A packet from data/NAME.pk, or null when there is none. */
    private List<String[]> Load(String name) throws IOException {
        if (!name.matches("[A-Za-z0-9]+")) return null;
        Path f = Data.resolve(name + ".pk");
        if (!Files.exists(f)) return null;
        return Fields(String.join("|", Files.readAllLines(f, StandardCharsets.UTF_8)));
    }

    private void Send(OutputStream out, List<String[]> pk) throws IOException {
        synchronized (out) {
            out.write(Wire(pk));
            out.flush();
        }
    }

    static List<String[]> Fields(String typed) {
        List<String[]> pk = new ArrayList<>();
        for (String f : typed.split("\\|", -1)) {
            int eq = f.indexOf('=');
            pk.add(eq < 0 ? new String[] {f, ""} : new String[] {f.substring(0, eq), f.substring(eq + 1)});
        }
        return pk;
    }

    static byte[] Wire(List<String[]> pk) {
        StringBuilder b = new StringBuilder();
        for (String[] f : pk) b.append(SOH).append(f[0]).append(STX).append(f[1]).append(ETX);
        return b.append(EOT).toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    static List<String[]> Parse(String raw) {
        List<String[]> pk = new ArrayList<>();
        int at = 0;
        while ((at = raw.indexOf(SOH, at)) >= 0) {
            int stx = raw.indexOf(STX, at), etx = raw.indexOf(ETX, at);
            if (stx < 0 || etx < 0) break;
            pk.add(new String[] {raw.substring(at + 1, stx), raw.substring(stx + 1, etx)});
            at = etx + 1;
        }
        return pk;
    }

    static String Readable(List<String[]> pk) {
        StringBuilder b = new StringBuilder();
        for (String[] f : pk) b.append(b.length() > 0 ? "|" : "").append(f[0]).append('=').append(f[1]);
        return b.toString();
    }

    static String Get(List<String[]> pk, String name) {
        for (String[] f : pk) if (f[0].equals(name)) return f[1];
        return "";
    }
}
