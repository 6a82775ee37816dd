/*
 * Builds a view tree from json2view JSON by recursion. createView makes the widget by reflection,
 * applies each property either to the view or to a MarginLayoutParams, and then builds and adds
 * the children. One ids map is shared by the whole tree, and every id property gets a generated
 * view id stored under its value. When a holder class is given, createHolder fills it from that
 * map and the root's tag holds it. Failures are logged and skipped: a bad property is ignored, and
 * a node whose widget cannot be made is left out with its whole subtree.
 */
package com.dordenor.xiaodaomuyu.template.json2view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dordenor.xiaodaomuyu.template.view.TemplateTextView;

import java.lang.reflect.Field;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 由模板 JSON 生成控件树（json2view 格式）。
 * 每个节点：widget（控件类名）、properties（{name, type, value} 列表）、views（子节点）。
 * 尺寸与边距为像素，颜色为十六进制 ARGB（可带 #），textsize 为像素，texttypeface 为字体文件路径，
 * src 为 Base64 的 PNG。属性 id 的名字与生成的控件 id 记入 holder 的 ids 表，
 * 带 DynamicViewId 注解的 holder 字段得到对应的控件。
 */
public class DynamicView {
	private static final String TAG = "Json2View";

	public static View createView(Context context, JSONObject json, Class holderClass) {
		// One map serves the whole tree, so a holder can reach ids declared at any depth.
		HashMap<String, Integer> ids = new HashMap<String, Integer>();
		View view = createView(context, json, ids);
		// A failed root gives null and no holder; only the root's tag is set.
		if (view != null && holderClass != null) {
			view.setTag(createHolder(view, holderClass, ids));
		}
		return view;
	}

	private static View createView(Context context, JSONObject json, HashMap<String, Integer> ids) {
		View view;
		try {
			// getString throws when the widget key is missing, so such a node is handled like an
			// unknown class.
			view = newWidget(context, json.getString("widget"));
		} catch (Exception e) {
			Log.e(TAG, "cannot create widget", e);
			return null;
		}
		// Layout params start as wrap_content with no margins, and each layout property overwrites
		// a single field.
		ViewGroup.MarginLayoutParams lp = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		JSONArray properties = json.optJSONArray("properties");
		if (properties != null) {
			for (int i = 0; i < properties.length(); i++) {
				JSONObject property = properties.optJSONObject(i);
				// Entries without a name or a value are skipped. The type field is never read, and
				// every value is handled as a string.
				if (property != null && property.has("name") && property.has("value")) {
					applyProperty(context, view, lp, property.optString("name"), property.optString("value"), ids);
				}
			}
		}
		// Params are attached only after all properties, so the order of layout properties in the
		// list does not matter.
		view.setLayoutParams(lp);
		JSONArray views = json.optJSONArray("views");
		// Children given for a widget that is not a ViewGroup are ignored.
		if (views != null && view instanceof ViewGroup) {
			for (int i = 0; i < views.length(); i++) {
				JSONObject child = views.optJSONObject(i);
				View childView = child == null ? null : createView(context, child, ids);
				if (childView != null) {
					((ViewGroup) view).addView(childView);
				}
			}
		}
		return view;
	}

	private static View newWidget(Context context, String widget) throws Exception {
		Class<?> clazz;
		try {
			// The full class name is tried first, so custom views given by their full name work; a
			// short name such as TextView falls back to android.widget.
			clazz = Class.forName(widget);
		} catch (ClassNotFoundException e) {
			clazz = Class.forName("android.widget." + widget);
		}
		// The class needs a public constructor that takes only a Context; otherwise the node is
		// dropped.
		return (View) clazz.getConstructor(Context.class).newInstance(context);
	}

	private static void applyProperty(Context context, View view, ViewGroup.MarginLayoutParams lp, String name,
			String value, HashMap<String, Integer> ids) {
		try {
			if ("layout_width".equals(name)) {
				lp.width = parseSize(context, value);
			} else if ("layout_height".equals(name)) {
				lp.height = parseSize(context, value);
			} else if ("layout_marginLeft".equals(name)) {
				lp.leftMargin = parseSize(context, value);
			} else if ("layout_marginTop".equals(name)) {
				lp.topMargin = parseSize(context, value);
			} else if ("layout_marginRight".equals(name)) {
				lp.rightMargin = parseSize(context, value);
			} else if ("layout_marginBottom".equals(name)) {
				lp.bottomMargin = parseSize(context, value);
			} else if ("rotation".equals(name)) {
				view.setRotation(Float.parseFloat(value));
			} else if ("scaleX".equals(name)) {
				view.setScaleX(Float.parseFloat(value));
			} else if ("scaleY".equals(name)) {
				view.setScaleY(Float.parseFloat(value));
			} else if ("id".equals(name)) {
				// A repeated id name maps to the last view that declared it, while earlier views
				// keep their own generated ids.
				int id = View.generateViewId();
				view.setId(id);
				ids.put(value, id);
			} else if ("text".equals(name) && view instanceof TextView) {
				((TextView) view).setText(value);
			} else if ("textsize".equals(name) && view instanceof TextView) {
				((TextView) view).setTextSize(TypedValue.COMPLEX_UNIT_PX, Float.parseFloat(value));
			} else if ("textcolor".equals(name) && view instanceof TextView) {
				((TextView) view).setTextColor(parseColor(value));
			} else if ("texttypeface".equals(name) && view instanceof TextView) {
				// TemplateTextView gets the path through setMyTypeface, and other TextViews load
				// the font file directly.
				if (view instanceof TemplateTextView) {
					((TemplateTextView) view).setMyTypeface(value);
				} else {
					((TextView) view).setTypeface(Typeface.createFromFile(value));
				}
			} else if ("src".equals(name) && view instanceof ImageView) {
				// Bad Base64 throws and is caught below. Bytes that do not decode as an image give
				// a null bitmap, which clears the image.
				byte[] bytes = Base64.decode(value, Base64.DEFAULT);
				Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
				((ImageView) view).setImageBitmap(bitmap);
			}
		} catch (RuntimeException e) {
			// Only runtime exceptions are caught here, such as NumberFormatException from the
			// parsers or IllegalArgumentException from colours and Base64; the remaining
			// properties are still applied.
			Log.e(TAG, "bad property " + name + "=" + value, e);
		}
	}

	private static int parseSize(Context context, String value) {
		// Keywords ignore case, but unit suffixes do not.
		if ("wrap_content".equalsIgnoreCase(value)) {
			return ViewGroup.LayoutParams.WRAP_CONTENT;
		} else if ("match_parent".equalsIgnoreCase(value) || "fill_parent".equalsIgnoreCase(value)) {
			return ViewGroup.LayoutParams.MATCH_PARENT;
		} else if (value.endsWith("dp") || value.endsWith("dip")) {
			// The number is cut at the first 'd', so "12.5dp" gives 12.5 scaled by display
			// density, which is 25 pixels at density 2.0, truncated toward zero.
			float dp = Float.parseFloat(value.substring(0, value.indexOf('d')));
			return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
					context.getResources().getDisplayMetrics());
		} else if (value.endsWith("px")) {
			return (int) Float.parseFloat(value.substring(0, value.length() - 2));
		}
		// A bare number is read as pixels: "30" and "30px" both give 30, and "30.7" gives 30.
		return (int) Float.parseFloat(value);
	}

	private static int parseColor(String value) {
		if (value.startsWith("#")) {
			return Color.parseColor(value);
		}
		if (value.startsWith("0x") || value.startsWith("0X")) {
			value = value.substring(2);
		}
		// Parsed as a long so that eight digits above 7FFFFFFF fit, then narrowed to int colour
		// bits. For example, "FF0000" has six digits and becomes 0xFFFF0000, while "80FF0000"
		// keeps its 0x80 alpha.
		int color = (int) Long.parseLong(value, 16);
		// 六位颜色没有透明度，视为不透明
		return value.length() <= 6 ? color | 0xFF000000 : color;
	}

	private static Object createHolder(View root, Class holderClass, HashMap<String, Integer> ids) {
		try {
			// holderClass needs a public no-argument constructor, and getFields sees only public
			// fields, inherited ones included.
			Object holder = holderClass.newInstance();
			for (Field field : holderClass.getFields()) {
				DynamicViewId viewId = field.getAnnotation(DynamicViewId.class);
				if (viewId != null) {
					// An empty id() in the annotation falls back to the field's own name as the
					// key.
					String key = viewId.id().length() > 0 ? viewId.id() : field.getName();
					Integer id = ids.get(key);
					// A name missing from the map leaves the field at its default.
					if (id != null) {
						field.set(holder, root.findViewById(id));
					}
				} else if ("ids".equals(field.getName()) && field.getType().isAssignableFrom(HashMap.class)) {
					field.set(holder, ids);
				}
			}
			return holder;
		} catch (Exception e) {
			// Any failure gives a null holder, so the root's tag becomes null.
			Log.e(TAG, "cannot create holder", e);
			return null;
		}
	}
}
