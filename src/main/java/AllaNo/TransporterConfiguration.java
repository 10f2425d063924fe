/*
 * Maps the TransporterConfiguration root element onto five fields through JAXB field access. Each
 * child element fills the field whose annotation names it, and the getters only read back what was
 * unmarshalled, since there are no setters.
 */
package AllaNo;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The settings of this installation, read from Transporter.cfg.
 */
@XmlRootElement( name = "TransporterConfiguration" )
@XmlAccessorType( XmlAccessType.FIELD )
public class TransporterConfiguration{

      @XmlElement( name = "CompanyCode" )
      private String companyCode;
      @XmlElement( name = "LocationCode" )
      private String locationCode;
      @XmlElement( name = "Show" )
      private String show;
      /**
       * Boxed, so a document without Port leaves null here, while a missing Compress leaves the
       * primitive at false.
       */
      @XmlElement( name = "Port" )
      private Integer port;
      @XmlElement( name = "Compress" )
      private boolean compress;

      public String getCompanyCode(){
          return companyCode;
      }

      public String getLocationCode(){
          return locationCode;
      }

      public String getShow(){
          return show;
      }

      public Integer getPort(){
          return port;
      }

      public boolean isCompress(){
          return compress;
      }
}
