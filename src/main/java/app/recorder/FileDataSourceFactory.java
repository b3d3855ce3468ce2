/*
 * Factory whose a() returns a new LocalFileDataSource on each call, passing it the
 * transferListener field through a() when that field is set.
 */
package app.recorder;

import com.google.android.exoplayer2.upstream.G;
import com.google.android.exoplayer2.upstream.l_2;

class FileDataSourceFactory implements l_2.a_2 {

    private G transferListener;

    public FileDataSourceFactory() {
    }

    @Override
    public LocalFileDataSource a() {
        LocalFileDataSource dataSource = new LocalFileDataSource();
        if (transferListener != null) {
            dataSource.a(transferListener);
        }
        return dataSource;
    }

}
