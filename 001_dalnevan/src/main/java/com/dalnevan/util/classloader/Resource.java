package com.dalnevan.util.classloader;

import com.dalnevan.util.MBeanUtils;

import java.io.Serializable;
import java.net.URL;

/**
 * Objet représentant une ressource. Permet de connaître son nom et son url
 */
public class Resource implements Serializable {
    /**
     * for serialization
     *
     * @serial
     */
    private static final long serialVersionUID = 1L;
    /**
     * Nom complet
     */
    private final String fullResourceName;
    /**
     * URL de la ressource
     */
    private final URL resourceUrl;

    /**
     * Constructeur
     *
     * @param fullResourceName Nom complet
     * @param resourceUrl      URL de la ressource
     */
    public Resource(String fullResourceName, URL resourceUrl) {
        // Neither argument is checked; a null name or URL is kept as given.
        this.fullResourceName = fullResourceName;
        this.resourceUrl = resourceUrl;
    }

    /**
     * Retourne le nom complet
     *
     * @return le nom complet
     */
    public String getFullResourceName() {
        return fullResourceName;
    }

    /**
     * Retourne l'URL de la ressource
     *
     * @return l'URL de la ressource
     */
    public URL getResourceUrl() {
        return resourceUrl;
    }

    /**
     * Redéfinition de hashcode
     */
    @Override
    public int hashCode() {
        // The hash combines the same two fields that equals compares, using the usual 31
        // multiplier, so equal resources always hash alike.
        final int prime = 31;
        int result = 1;
        result = prime * result + MBeanUtils.computeHashCode(fullResourceName);
        result = prime * result + MBeanUtils.computeHashCode(resourceUrl);
        return result;
    }

    /**
     * Redéfinition de equals
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Exact class comparison, so an instance of a subclass is never equal to a plain Resource.
        if (getClass() != obj.getClass())
            return false;
        final Resource other = (Resource) obj;
        // Both the name and the URL must match, so one name found at two URLs gives two distinct
        // resources in a set.
        return MBeanUtils.eq(fullResourceName, other.fullResourceName) && MBeanUtils.eq(resourceUrl, other.resourceUrl);
    }

    /**
     * Redéfinition de toString
     */
    @Override
    public String toString() {
        return "Resource [fullResourceName=" + fullResourceName + ", resourceUrl=" + resourceUrl + "]";
    }
}
