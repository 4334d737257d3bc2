/*
 * Contract for listing shared file images by cloud or by link expiry, and for deleting images and
 * the user share records pointing at them.
 */
package com.zallavia.share.service;

import com.zallavia.pcbd.domain.SharedFileImage;
import java.util.List;
import org.bson.types.ObjectId;

public interface SharedFileImageService {

	List<SharedFileImage> getAllSharedFileImages(String cloudName);

	List<SharedFileImage> getAllSharedFilesWithLinkExpiry();

	void deleteUsersSharedFilesBySharedFileImageIds(int cloudId, List<ObjectId> sharedFileImageIds);

	void deleteSharedFileImages(List<ObjectId> sharedFileImageIds);
}
