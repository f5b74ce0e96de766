package yo.lib.model.landscape;

import java.util.HashMap;
import java.util.Map;

import rs.lib.AppException;
import rs.lib.task.WorkerTask;

import yo.lib.model.landscape.api.ShowcaseWebClient;
import yo.lib.model.landscape.api.model.ServerGroupInfo;
import yo.lib.model.landscape.api.model.ServerShowcaseInfo;
import yo.lib.model.landscape.cache.GroupEntity;
import yo.lib.model.landscape.cache.ShowcaseEntity;
import yo.lib.model.landscape.cache.ShowcaseWithGroups;

/**
 * Asks the showcase API for its version and, when it differs from the stored showcase, downloads
 * the showcase and saves it. Groups that were not there before are marked new. The result is the
 * showcase now held (null when nothing could be had).
 */
public class CheckShowcaseVersionTask extends WorkerTask<ShowcaseWithGroups> {
	private final LandscapeShowcaseRepository myRepository;
	private ShowcaseWithGroups myNewShowcase;

	public CheckShowcaseVersionTask(LandscapeShowcaseRepository repository) {
		myRepository = repository;
		setName("CheckShowcaseVersionTask");
	}

	@Override
	protected void doRun() {
		ShowcaseWithGroups stored = myRepository.retrieveShowcase();
		setResult(stored);
		ShowcaseWebClient client = new ShowcaseWebClient();
		ServerShowcaseInfo version = client.getShowcaseVersion();
		if (version == null) {
			myThreadError = new AppException("showcase", "showcase version not received");
			return;
		}
		if (stored != null && stored.showcase != null && stored.showcase.version == version.version) return;
		ServerShowcaseInfo info = client.getShowcase();
		if (info == null) {
			myThreadError = new AppException("showcase", "showcase not received");
			return;
		}
		myNewShowcase = buildShowcase(info, stored);
		setResult(myNewShowcase);
		// saved here, on the worker thread, where the repository is written
		if (!isCancelled()) {
			myRepository.save(myNewShowcase);
		}
	}

	private static ShowcaseWithGroups buildShowcase(ServerShowcaseInfo info, ShowcaseWithGroups stored) {
		Map<Long, GroupEntity> old = new HashMap<>();
		if (stored != null) {
			for (GroupEntity group : stored.groups) {
				old.put(group.groupId, group);
			}
		}
		long now = System.currentTimeMillis();
		ShowcaseWithGroups result = new ShowcaseWithGroups();
		result.showcase = new ShowcaseEntity();
		result.showcase.version = info.version;
		result.showcase.groupCount = info.groupCount;
		result.showcase.timestamp = now;
		for (ServerGroupInfo serverGroup : info.groups) {
			GroupEntity group = new GroupEntity();
			group.groupId = serverGroup.id;
			group.serverInfo = serverGroup;
			GroupEntity oldGroup = old.get(group.groupId);
			if (oldGroup != null) {
				group.localInfo = oldGroup.localInfo;
			} else {
				group.localInfo.isNew = stored != null;
				group.localInfo.timestamp = now;
			}
			result.groups.add(group);
		}
		return result;
	}
}
