package com.talvovo.devotion.ui.views;

import com.talvovo.devotion.data.fonts.BaseFont;
import com.talvovo.devotion.data.fonts.GraceFont;
import com.talvovo.devotion.data.fonts.RemoteFont;

import java.util.List;

/**
 * The font screen contract: download polling, two font lists and the current selection.
 */
public interface FontPickerView {
    void stopDownloadPolling();

    void startDownloadPolling();

    void setGraceFonts(List<GraceFont> items);

    void setGoogleFonts(List<RemoteFont> items);

    void selectFont(BaseFont font);
}
