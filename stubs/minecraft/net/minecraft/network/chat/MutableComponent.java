// Stand-in for the game: only what this mod calls, and the text rendering behind getString.
package net.minecraft.network.chat;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.JarURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
    private static final Pattern ARG = Pattern.compile("%(?:(\\d+)\\$)?([sd%])");
    private static volatile Map<String, String> lang;

    private final String text;
    private final String key;
    private final String fallback;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    MutableComponent(String text, String key, String fallback, Object[] args) {
        this.text = text;
        this.key = key;
        this.fallback = fallback;
        this.args = args;
    }

    public MutableComponent append(String more) {
        return append(Component.literal(more));
    }

    public MutableComponent append(Component more) {
        siblings.add(more);
        return this;
    }

    public MutableComponent withStyle(ChatFormatting format) {
        style = style.withColor(format);
        return this;
    }

    public MutableComponent withStyle(UnaryOperator<Style> change) {
        style = change.apply(style);
        return this;
    }

    public Style getStyle() {
        return style;
    }

    @Override
    public MutableComponent copy() {
        MutableComponent copy = new MutableComponent(text, key, fallback, args);
        copy.style = style;
        copy.siblings.addAll(siblings);
        return copy;
    }

    @Override
    public String getString() {
        StringBuilder out = new StringBuilder();
        if (key == null) {
            out.append(text);
        } else {
            String pattern = lang().getOrDefault(key, fallback != null ? fallback : key);
            Matcher m = ARG.matcher(pattern);
            int next = 0;
            while (m.find()) {
                String filled;
                if (m.group(2).equals("%")) {
                    filled = "%";
                } else {
                    // Here an index past the arguments fills in the text null, and %d is filled
                    // the same way as %s. The game instead shows the whole pattern unfilled when
                    // an index is out of range or when a conversion other than s or % appears.
                    int index = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
                    Object arg = index >= 0 && index < args.length ? args[index] : null;
                    filled = arg instanceof Component c ? c.getString() : String.valueOf(arg);
                }
                m.appendReplacement(out, Matcher.quoteReplacement(filled));
            }
            m.appendTail(out);
        }
        siblings.forEach(s -> out.append(s.getString()));
        return out.toString();
    }

    // Every assets/<namespace>/lang/en_us.json on the classpath, read once.
    private static Map<String, String> lang() {
        if (lang == null) {
            Map<String, String> all = new HashMap<>();
            try {
                Enumeration<URL> roots = MutableComponent.class.getClassLoader().getResources("assets");
                while (roots.hasMoreElements()) {
                    for (String file : langFiles(roots.nextElement())) {
                        for (Enumeration<URL> e = MutableComponent.class.getClassLoader().getResources(file); e.hasMoreElements(); ) {
                            try (Reader r = new InputStreamReader(e.nextElement().openStream(), StandardCharsets.UTF_8)) {
                                new Gson().fromJson(r, JsonObject.class).entrySet()
                                        .forEach(en -> all.putIfAbsent(en.getKey(), en.getValue().getAsString()));
                            }
                        }
                    }
                }
            } catch (IOException | RuntimeException unreadable) {
                // a missing or broken lang file leaves its keys untranslated
            }
            lang = all;
        }
        return lang;
    }

    private static List<String> langFiles(URL root) throws IOException {
        List<String> files = new ArrayList<>();
        if (root.getProtocol().equals("jar")) {
            JarFile jar = ((JarURLConnection) root.openConnection()).getJarFile();
            jar.stream().map(e -> e.getName()).filter(n -> n.matches("assets/[^/]+/lang/en_us\\.json")).forEach(files::add);
        } else if (root.getProtocol().equals("file")) {
            try (Stream<Path> spaces = Files.list(Path.of(URI.create(root.toString())))) {
                spaces.filter(p -> Files.isRegularFile(p.resolve("lang/en_us.json")))
                        .forEach(p -> files.add("assets/" + p.getFileName() + "/lang/en_us.json"));
            }
        }
        return files;
    }
}
