/*
 * Binds a Request document to three strings through JAXB field access; Action, Site and
 * DataFilePath each fill one field, which stays null when its element is absent, and values come
 * only from unmarshalling.
 */
package FenraNo;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A request of the POS adapter, read from FenraNo.xml.
 */
@XmlRootElement( name = "Request" )
@XmlAccessorType( XmlAccessType.FIELD )
public class Request{

      @XmlElement( name = "Action" )
      private String action;
      @XmlElement( name = "Site" )
      private String site;
      @XmlElement( name = "DataFilePath" )
      private String dataFilePath;

      public String getAction(){
          return action;
      }

      public String getSite(){
          return site;
      }

      public String getDataFilePath(){
          return dataFilePath;
      }
}
