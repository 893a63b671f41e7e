/*
 * Keeps notification records as a JSON array of NotifyBean in notify.json under the app's files
 * directory. Every operation reads and parses the whole file again with Gson, and every write
 * replaces the full contents. Lookup returns a record with a matching notify id. Saving replaces
 * the first record with that id or adds a new one. Removal rewrites the file without the matching
 * records and leaves it empty when none remain.
 */
package com.elvavo.knoll.internal;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.elvavo.knoll.GlobalApplication;
import com.elvavo.knoll.bean.NotifyBean;
import com.elvavo.knoll.utils.LogUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public abstract class NotifyStorage {

    /**
     * Resolved once, when the class is first initialized, so GlobalApplication must already have
     * its context by then.
     */
    public static final String baseDir = GlobalApplication.getContext().getFilesDir().getAbsolutePath();

    public static final String fileName = "notify.json";

    /**
     * Returns the first record whose id matches, or null when the file is missing, empty or has no
     * match; null entries are skipped.
     */
    public static NotifyBean getNotifyById(int notifyId) {
        String json = readText(fileName);
        if (!TextUtils.isEmpty(json)) {
            List<NotifyBean> list = new Gson().fromJson(json, new NotifyListTypeToken().getType());
            if (list != null && !list.isEmpty()) {
                for (NotifyBean bean : list) {
                    if (bean != null && bean.getNotifyId() == notifyId) {
                        return bean;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Works by notify id: the first stored record with the same id is replaced in place, otherwise
     * the bean is added at the end. Example: with stored ids [3, 7], saving id 7 gives [3, new 7],
     * and saving id 9 gives [3, 7, 9].
     */
    public static void save(NotifyBean notifyBean) {
        if (notifyBean == null) {
            return;
        }
        String json = readText(fileName);
        List<NotifyBean> merged = new ArrayList<>();
        boolean updated = false;

        if (!TextUtils.isEmpty(json)) {
            List<NotifyBean> existing = new Gson().fromJson(json, new NotifyBeanListType().getType());
            if (existing != null && !existing.isEmpty()) {
                for (int i = 0; i < existing.size(); i++) {
                    NotifyBean bean = existing.get(i);
                    if (bean.getNotifyId() == notifyBean.getNotifyId()) {
                        existing.set(i, notifyBean);
                        updated = true;
                        break;
                    }
                }
                // The existing list, with any replacement already applied, keeps its original
                // order in the merged result.
                merged.addAll(existing);
            }
        }

        if (!updated) {
            merged.add(notifyBean);
        }

        json = new Gson().toJson(merged);
        LogUtil.d("save NotifyBean:" + new Gson().toJson(notifyBean));
        LogUtil.d("Notify list size:" + merged.size());
        writeText(fileName, json);
    }

    /**
     * Returns the parsed list, or null when the file is missing or empty, so callers must handle
     * null.
     */
    public static List<NotifyBean> loadAll() {
        String json = readText(fileName);
        if (!TextUtils.isEmpty(json)) {
            Gson gson = new Gson();
            Type listType = new NotifyListTypeToken().getType();
            return gson.fromJson(json, listType);
        }
        return null;
    }

    /**
     * Drops every record with the given id, not just the first. When nothing is left the file is
     * written empty rather than as an empty array; readText then returns an empty string, which
     * the other methods treat as no data.
     */
    public static void removeById(int notifyId) {
        String json = readText(fileName);
        if (!TextUtils.isEmpty(json)) {
            Gson gson = new Gson();
            Type listType = new NotifyRemoveTypeToken().getType();
            List<NotifyBean> notifyBeanList = gson.fromJson(json, listType);
            if (notifyBeanList != null && !notifyBeanList.isEmpty()) {
                List<NotifyBean> remaining = new ArrayList<>();
                notifyBeanList.forEach(bean -> {
                    if (bean.getNotifyId() != notifyId) {
                        remaining.add(bean);
                    }
                });

                if (!remaining.isEmpty()) {
                    json = new Gson().toJson(remaining);
                    writeText(fileName, json);
                } else {
                    writeText(fileName, "");
                }
            }
        }
    }

    /**
     * Overwrites the file with the content as UTF-8 and creates parent directories if needed. An
     * empty name is ignored, and write errors are only logged, so callers get no sign of a failed
     * write.
     */
    public static void writeText(String fileName, String content) {
        if (TextUtils.isEmpty(fileName)) {
            return;
        }
        File file = new File(baseDir, fileName);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            writer.write(content);
        } catch (Exception e) {
            LogUtil.e("writeText error:" + e);
        }
    }

    /**
     * Returns the file as UTF-8 text with a line separator after each line, so a one-line file
     * ends with a newline. A missing file or an empty name gives an empty string, and a read error
     * returns whatever was read before it.
     */
    public static String readText(String fileName) {
        if (TextUtils.isEmpty(fileName)) {
            return "";
        }
        StringBuilder fileContent = new StringBuilder();
        File file = new File(baseDir, fileName);
        if (!file.exists()) {
            return "";
        }
        try (BufferedReader bf = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            String line;
            while ((line = bf.readLine()) != null) {
                fileContent.append(line).append(System.lineSeparator());
            }
        } catch (Exception e) {
            LogUtil.e("readText error:" + e);
        }
        return fileContent.toString();
    }
}
