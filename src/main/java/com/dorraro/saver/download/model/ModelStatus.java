package com.dorraro.saver.download.model;

import java.io.Serializable;

/**
 * One status file: its path, its name and whether it has been downloaded ("0" or "1"). It is
 * Serializable because the list is sent to the viewer as an Intent extra.
 */
public class ModelStatus implements Serializable {

    private String image;
    private String imagename;
    private String isdownload;

    public ModelStatus(String image, String imagename, String isdownload) {
        this.image = image;
        this.imagename = imagename;
        this.isdownload = isdownload;
    }

    public String getImage() {
        return image;
    }

    public String getImagename() {
        return imagename;
    }

    public void setIsdownload(String isdownload) {
        this.isdownload = isdownload;
    }
}
