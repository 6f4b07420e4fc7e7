/*
 * Each load builds a fresh Rhino scope from the interfaces registered at that moment, so once a
 * scope exists, an interface added later appears only after the next load. Loads, javascript:
 * URLs, evaluateJavascript and all timers run in turn on one single-threaded executor, which is
 * created on first use and shut down by destroy. Client and console callbacks are posted to the
 * main looper, so they arrive after the script work that caused them. pageShown keeps the page's
 * title and plain text in volatile fields, which getTitle and the drawing methods read on the main
 * thread.
 */
package standin.shadows;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Picture;
import android.os.Handler;
import android.os.Looper;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeJSON;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stand-in for the WebView's browser engine under Robolectric (whose own WebView shadow runs no
 * script). A page loaded with loadUrl (file:///android_asset/..., file://, http(s)://) has its
 * script elements (inline or src) run by Mozilla Rhino on the view's own script thread, with
 * window, console.*, setTimeout/setInterval and the objects given to addJavascriptInterface
 * (only their @JavascriptInterface methods, as on API 17+); then the WebViewClient gets
 * onPageStarted/onPageFinished on the main looper. "javascript:" URLs and evaluateJavascript run
 * on the same thread; console messages go to the WebChromeClient. No DOM: pages that need one
 * need more than this stand-in gives. A drawn page is its title and text (see below), so that
 * what WebActivity prints of a page (capturePicture, draw) has the page's words on it.
 */
@Implements(WebView.class)
public class ShadowScriptedWebView extends ShadowWebView {
	private static final Pattern SCRIPT = Pattern.compile("<script([^>]*)>(.*?)</script\\s*>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static final Pattern SRC = Pattern.compile("\\bsrc\\s*=\\s*[\"']([^\"']*)[\"']", Pattern.CASE_INSENSITIVE);
	private static final AtomicInteger THREADS = new AtomicInteger();

	@RealObject private WebView realView;

	private final Map<String, Object> interfaces = new LinkedHashMap<String, Object>();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private ScheduledExecutorService scriptThread;
	private ScriptableObject scope;
	private String pageUrl;

	private synchronized ScheduledExecutorService thread() {
		if (scriptThread == null) {
			ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1, r -> {
				Thread t = new Thread(r, "WebView script " + THREADS.incrementAndGet());
				t.setDaemon(true);
				return t;
			});
			executor.setRemoveOnCancelPolicy(true);
			scriptThread = executor;
		}
		return scriptThread;
	}

	@Implementation
	@Override
	protected void addJavascriptInterface(Object object, String name) {
		super.addJavascriptInterface(object, name);
		synchronized (interfaces) {
			interfaces.put(name, object);
		}
	}

	@Implementation
	@Override
	protected void removeJavascriptInterface(String name) {
		super.removeJavascriptInterface(name);
		synchronized (interfaces) {
			interfaces.remove(name);
		}
	}

	@Implementation
	@Override
	protected void loadUrl(String url) {
		loadUrl(url, null);
	}

	@Implementation
	@Override
	protected void loadUrl(String url, Map<String, String> headers) {
		if (url.startsWith("javascript:")) {
			final String code = percentDecode(url.substring("javascript:".length()));
			thread().execute(() -> evaluate(code, "javascript:"));
			return;
		}
		super.loadUrl(url, headers == null ? new LinkedHashMap<String, String>() : headers);
		thread().execute(() -> loadPage(url));
	}

	@Implementation
	@Override
	protected void evaluateJavascript(String script, ValueCallback<String> callback) {
		super.evaluateJavascript(script, callback);
		thread().execute(() -> {
			String result = evaluate(script, "evaluateJavascript");
			if (callback != null) {
				mainHandler.post(() -> callback.onReceiveValue(result));
			}
		});
	}

	@Implementation
	@Override
	protected void destroy() {
		super.destroy();
		synchronized (this) {
			if (scriptThread != null) {
				scriptThread.shutdownNow();
				scriptThread = null;
			}
		}
	}

	// ---- page loading (script thread) ----

	private void loadPage(String url) {
		pageUrl = url;
		mainHandler.post(() -> {
			WebViewClient client = getWebViewClient();
			if (client != null) {
				client.onPageStarted(realView, url, null);
			}
		});
		newScope();
		try {
			String html = read(url);
			pageShown(html);
			Matcher m = SCRIPT.matcher(html);
			// Every script element runs, whatever its type attribute, whereas a browser skips
			// types it does not treat as JavaScript, such as JSON data blocks.
			while (m.find()) {
				Matcher src = SRC.matcher(m.group(1));
				if (src.find()) {
					String scriptUrl = URI.create(url).resolve(src.group(1)).toString();
					// A src script that cannot be read ends this loop, so the scripts after it do
					// not run, though a browser would go on; onPageFinished is still posted.
					evaluate(read(scriptUrl), scriptUrl);
				} else {
					evaluate(m.group(2), url);
				}
			}
		} catch (IOException e) {
			console(ConsoleMessage.MessageLevel.ERROR, "cannot load " + url + ": " + e, url, 0);
		}
		mainHandler.post(() -> {
			WebViewClient client = getWebViewClient();
			if (client != null) {
				client.onPageFinished(realView, url);
			}
			if (pictureListener != null) {
				pictureListener.onNewPicture(realView, null);
			}
		});
	}

	private String read(String url) throws IOException {
		InputStream in;
		if (url.startsWith("file:///android_asset/")) {
			in = realView.getContext().getAssets().open(url.substring("file:///android_asset/".length()));
		} else if (url.startsWith("file:")) {
			in = new FileInputStream(new File(URI.create(url)));
		} else {
			in = new URL(url).openStream();
		}
		try {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} finally {
			in.close();
		}
	}

	private static String percentDecode(String s) {
		Matcher m = Pattern.compile("%([0-9A-Fa-f]{2})").matcher(s);
		if (!m.find()) {
			return s;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int last = 0;
		m.reset();
		while (m.find()) {
			byte[] plain = s.substring(last, m.start()).getBytes(StandardCharsets.UTF_8);
			out.write(plain, 0, plain.length);
			out.write(Integer.parseInt(m.group(1), 16));
			last = m.end();
		}
		byte[] rest = s.substring(last).getBytes(StandardCharsets.UTF_8);
		out.write(rest, 0, rest.length);
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	// ---- the script engine (script thread) ----

	private static Context enter() {
		Context cx = Context.enter();
		cx.setOptimizationLevel(-1);
		cx.setLanguageVersion(Context.VERSION_ES6);
		return cx;
	}

	private void newScope() {
		Context cx = enter();
		try {
			ScriptableObject global = cx.initStandardObjects();
			global.put("window", global, global);
			NativeObject console = new NativeObject();
			console.put("log", console, logFunction(ConsoleMessage.MessageLevel.LOG));
			console.put("info", console, logFunction(ConsoleMessage.MessageLevel.LOG));
			console.put("debug", console, logFunction(ConsoleMessage.MessageLevel.DEBUG));
			console.put("warn", console, logFunction(ConsoleMessage.MessageLevel.WARNING));
			console.put("error", console, logFunction(ConsoleMessage.MessageLevel.ERROR));
			global.put("console", global, console);
			global.put("setTimeout", global, timerFunction(false));
			global.put("setInterval", global, timerFunction(true));
			BaseFunction clear = new BaseFunction() {
				@Override
				public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
					Object id = args.length > 0 ? args[0] : null;
					if (id instanceof org.mozilla.javascript.Wrapper) {
						id = ((org.mozilla.javascript.Wrapper) id).unwrap();
					}
					if (id instanceof ScheduledFuture) {
						((ScheduledFuture<?>) id).cancel(false);
					}
					return Undefined.instance;
				}
			};
			global.put("clearTimeout", global, clear);
			global.put("clearInterval", global, clear);
			synchronized (interfaces) {
				for (Map.Entry<String, Object> e : interfaces.entrySet()) {
					global.put(e.getKey(), global, bridge(e.getValue()));
				}
			}
			scope = global;
		} finally {
			Context.exit();
		}
	}

	/** Runs code in the page's scope; returns the value as JSON, as evaluateJavascript does. */
	private String evaluate(String code, String source) {
		if (scope == null) {
			newScope();
		}
		Context cx = enter();
		try {
			Object value = cx.evaluateString(scope, code, source, 1, null);
			if (value == null || value instanceof Undefined || value instanceof Function) {
				return "null";
			}
			Object json = NativeJSON.stringify(cx, scope, value, null, null);
			return json instanceof String ? (String) json : "null";
		} catch (RhinoException e) {
			report(e);
			return "null";
		} catch (RuntimeException e) {
			console(ConsoleMessage.MessageLevel.ERROR, e.toString(), source, 0);
			return "null";
		} finally {
			Context.exit();
		}
	}

	/** A script error, as the console reports it. */
	private void report(RhinoException e) {
		console(ConsoleMessage.MessageLevel.ERROR, e.details() + "\n" + e.getScriptStackTrace(), e.sourceName(), e.lineNumber());
	}

	private void console(ConsoleMessage.MessageLevel level, String message, String source, int line) {
		mainHandler.post(() -> {
			WebChromeClient client = getWebChromeClient();
			if (client == null || !client.onConsoleMessage(new ConsoleMessage(message, source, line, level))) {
				System.err.println("[WebView " + level + "] " + source + ":" + line + " " + message);
			}
		});
	}

	private BaseFunction logFunction(ConsoleMessage.MessageLevel level) {
		return new BaseFunction() {
			@Override
			public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
				StringBuilder sb = new StringBuilder();
				for (Object arg : args) {
					sb.append(sb.length() > 0 ? " " : "").append(Context.toString(arg));
				}
				console(level, sb.toString(), pageUrl, 0);
				return Undefined.instance;
			}
		};
	}

	private BaseFunction timerFunction(boolean repeat) {
		return new BaseFunction() {
			@Override
			public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
				Object callback = args.length > 0 ? args[0] : null;
				long delay = args.length > 1 ? Math.max(0, (long) Context.toNumber(args[1])) : 0;
				Object[] callArgs = args.length > 2 ? java.util.Arrays.copyOfRange(args, 2, args.length) : new Object[0];
				Runnable task = () -> {
					Context c = enter();
					try {
						if (callback instanceof Function) {
							((Function) callback).call(c, ShadowScriptedWebView.this.scope, ShadowScriptedWebView.this.scope, callArgs);
						} else if (callback != null) {
							c.evaluateString(ShadowScriptedWebView.this.scope, Context.toString(callback), "timer", 1, null);
						}
					} catch (RhinoException e) {
						report(e);
					} finally {
						Context.exit();
					}
				};
				ScheduledFuture<?> future = repeat
						? thread().scheduleWithFixedDelay(task, Math.max(1, delay), Math.max(1, delay), TimeUnit.MILLISECONDS)
						: thread().schedule(task, delay, TimeUnit.MILLISECONDS);
				// The timer id is a wrapped ScheduledFuture, not the positive integer a browser
				// returns, and clearTimeout or clearInterval cancels only such an id.
				return Context.javaToJS(future, scope);
			}
		};
	}

	/** A script object whose functions call the object's @JavascriptInterface methods. */
	private NativeObject bridge(Object target) {
		NativeObject object = new NativeObject();
		Map<String, List<Method>> methods = new LinkedHashMap<String, List<Method>>();
		for (Method method : target.getClass().getMethods()) {
			if (method.isAnnotationPresent(JavascriptInterface.class)) {
				// The bridge reaches public methods of classes that are not public, as Android's does.
				method.setAccessible(true);
				methods.computeIfAbsent(method.getName(), k -> new ArrayList<Method>()).add(method);
			}
		}
		for (Map.Entry<String, List<Method>> e : methods.entrySet()) {
			object.put(e.getKey(), object, new BaseFunction() {
				@Override
				public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
					for (Method method : e.getValue()) {
						Class<?>[] types = method.getParameterTypes();
						if (types.length != args.length) {
							continue;
						}
						Object[] javaArgs = new Object[args.length];
						for (int i = 0; i < args.length; i++) {
							javaArgs[i] = toJava(args[i], types[i]);
						}
						try {
							Object result = method.invoke(target, javaArgs);
							return method.getReturnType() == void.class ? Undefined.instance : Context.javaToJS(result, scope);
						} catch (java.lang.reflect.InvocationTargetException ex) {
							throw Context.throwAsScriptRuntimeEx(ex.getCause());
						} catch (IllegalAccessException ex) {
							throw Context.throwAsScriptRuntimeEx(ex);
						}
					}
					throw Context.reportRuntimeError("no method " + e.getKey() + " with " + args.length + " arguments");
				}
			});
		}
		return object;
	}

	private static Object toJava(Object value, Class<?> type) {
		if (value == null || value instanceof Undefined) {
			if (!type.isPrimitive()) {
				return null;
			}
			value = 0;
		}
		if (type == String.class) {
			return Context.toString(value);
		}
		if (type == int.class || type == Integer.class) {
			return (int) Context.toNumber(value);
		}
		if (type == long.class || type == Long.class) {
			return (long) Context.toNumber(value);
		}
		if (type == double.class || type == Double.class) {
			return Context.toNumber(value);
		}
		if (type == float.class || type == Float.class) {
			return (float) Context.toNumber(value);
		}
		if (type == boolean.class || type == Boolean.class) {
			return Context.toBoolean(value);
		}
		return Context.jsToJava(value, type);
	}

	// ---- what WebActivity asks of a drawn page (main thread) ----
	// Robolectric draws no web content: the page's title is its <title>, and a drawn page is its
	// text in black on white, one block per line, wrapped to the view's width (480 when not laid
	// out); capturePicture records that at the content size, and the PictureListener hears of a
	// new picture after each page load.

	private static final Pattern TITLE = Pattern.compile("<title[^>]*>(.*?)</title\\s*>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static final int TEXT_SIZE = 16;
	private static final int LINE_HEIGHT = 20;
	private static final int MARGIN = 8;
	private volatile String pageTitle;
	private volatile String pageText = "";
	private WebView.PictureListener pictureListener;

	private void pageShown(String html) {
		Matcher title = TITLE.matcher(html);
		pageTitle = title.find() ? entities(title.group(1).trim()) : null;
		String body = html.replaceAll("(?is)<(head|script|style)[^>]*>.*?</\\1\\s*>", "")
				.replaceAll("(?i)<(br|p|div|h[1-6]|li|tr)\\b[^>]*>", "\n").replaceAll("<[^>]*>", "");
		StringBuilder text = new StringBuilder();
		for (String line : entities(body).split("\n")) {
			if (line.trim().length() > 0) {
				text.append(line.trim().replaceAll("\\s+", " ")).append('\n');
			}
		}
		pageText = text.toString();
	}

	private static String entities(String s) {
		return s.replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&");
	}

	@Implementation
	@Override
	protected String getTitle() {
		return pageTitle;
	}

	@Implementation
	protected void setPictureListener(WebView.PictureListener listener) {
		pictureListener = listener;
	}

	private List<String> lines(int width) {
		Paint paint = textPaint();
		List<String> lines = new ArrayList<String>();
		for (String block : pageText.split("\n")) {
			while (block.length() > 0) {
				int n = paint.breakText(block, true, width - 2 * MARGIN, null);
				if (n < block.length() && block.lastIndexOf(' ', n) > 0) {
					n = block.lastIndexOf(' ', n) + 1;
				}
				n = Math.max(1, n);
				lines.add(block.substring(0, n).trim());
				block = block.substring(n);
			}
		}
		return lines;
	}

	private static Paint textPaint() {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.BLACK);
		paint.setTextSize(TEXT_SIZE);
		return paint;
	}

	private int contentWidth() {
		return realView.getWidth() > 0 ? realView.getWidth() : 480;
	}

	private int contentHeight(List<String> lines) {
		return Math.max(realView.getHeight(), lines.size() * LINE_HEIGHT + 2 * MARGIN);
	}

	private void drawPage(Canvas canvas, List<String> lines) {
		Paint paint = textPaint();
		int y = MARGIN + TEXT_SIZE;
		for (String line : lines) {
			canvas.drawText(line, MARGIN, y, paint);
			y += LINE_HEIGHT;
		}
	}

	@Implementation
	protected int getContentHeight() {
		return contentHeight(lines(contentWidth()));
	}

	@Implementation
	protected Picture capturePicture() {
		int width = contentWidth();
		List<String> lines = lines(width);
		Picture picture = new Picture();
		Canvas canvas = picture.beginRecording(width, contentHeight(lines));
		canvas.drawColor(Color.WHITE);
		drawPage(canvas, lines);
		picture.endRecording();
		return picture;
	}

	@Implementation
	protected void onDraw(Canvas canvas) {
		drawPage(canvas, lines(contentWidth()));
	}
}
