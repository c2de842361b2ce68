package com.app.music.downloader.musicdownloader.download;

import static org.junit.Assert.*;

import com.app.music.downloader.musicdownloader.greendao.entity.MediaFile;
import com.app.music.downloader.musicdownloader.greendao.manager.MediaFileDao;
import com.liulishuo.filedownloader.util.FileDownloadUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {
    private final DownloadManager manager = DownloadManager.getInstance();
    private final MediaFileDao dao = MediaFileDao.getInstance();

    private static MediaFile song(String title, String url) {
        MediaFile file = new MediaFile();
        file.setTitle(title);
        file.setUrl(url);
        return file;
    }

    @Test
    public void songWithoutUrlIsNeitherStoredNorStarted() {
        // An empty or null URL makes enqueue return null and store nothing.
        assertNull(manager.enqueue(song("A", "")));
        assertNull(manager.enqueue(song("A", null)));
        assertTrue(dao.queryAll().isEmpty());
    }

    @Test
    public void savePathIsRootTitleAndUrlPathExtension() {
        String root = FileDownloadUtils.getDefaultSaveRootPath();
        // The name is the title plus the extension of the URL path's last segment, and the query
        // string is ignored: "song.mp3?x=1" with title Song gives "Song.mp3".
        assertEquals(root + "Song.mp3", manager.buildSavePath("http://h.test/a/b/song.mp3?x=1", "Song"));
        // A dot in a directory name such as a.b does not count; the last segment "song" has no
        // dot, so there is no extension.
        assertEquals(root + "Song", manager.buildSavePath("http://h.test/a.b/song", "Song"));
        // The path from enqueue is written both to the returned row and to the stored one.
        MediaFile stored = manager.enqueue(song("Tune", "http://127.0.0.1:1/x/tune.ogg"));
        assertEquals(root + "Tune.ogg", stored.getPath());
        assertEquals(root + "Tune.ogg", dao.queryById((int) stored.getId()).getPath());
    }

    /** The id already stored: nothing is inserted or started, and the stored row comes back. */
    @Test
    public void storedIdIsNotStartedAgain() {
        String url = "http://127.0.0.1:1/dup/song.mp3";
        String path = manager.buildSavePath(url, "Dup");
        // The id is computed from URL and path the same way, so the new task collides with the row
        // inserted below.
        int id = FileDownloadUtils.generateId(url, path);
        MediaFile row = song("Stored", url);
        row.setId(id);
        row.setPath(path);
        dao.insert(row);

        MediaFile result = manager.createAndStartTask(song("New", url), url, path);
        assertNotNull("the stored row comes back", result);
        assertEquals("Stored", result.getTitle());
        // No task is started for the id, and no second row is inserted.
        assertNull(manager.getTask(id));
        assertEquals(1, dao.queryAll().size());
    }
}
